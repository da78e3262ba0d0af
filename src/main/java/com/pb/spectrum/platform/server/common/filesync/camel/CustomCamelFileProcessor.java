/*
 * Adds headers to each exchange from the watched-folder routes that tell the route whether a file
 * should be copied to other nodes. process gets the polled file's absolute path and checks the
 * shared FileMapInitializer. It sets the copy header to yes or no and always sets filepath and
 * nodename.
 */
package com.pb.spectrum.platform.server.common.filesync.camel;

import com.pb.spectrum.platform.server.common.filesync.init.FileMapInitializer;
import com.pb.spectrum.platform.server.common.filesync.utils.CommonUtils;

import java.io.File;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.component.file.FileComponent;
import org.apache.camel.component.file.GenericFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * class which adds the required headers in the camel exchange
 * based on the action
 * 
 *
 */

public class CustomCamelFileProcessor implements Processor {

	private static final Logger logger = LoggerFactory.getLogger(CustomCamelFileProcessor.class);

	/**
	 * Shared file map, injected through the setter; it must be set before the first exchange
	 * arrives or process fails on it.
	 */
	private FileMapInitializer fileMapInitializer;

	@Override
	@SuppressWarnings("unchecked")
	public void process(Exchange exchange) throws Exception {
		logger.info("processing the exchange on file : " + exchange.getMessage() + " exchange :" + exchange);

		// Camel stores the consumed GenericFile under this exchange property, so the path is the
		// real location on disk under the watched folder.
		String absoluteFilePath = ((GenericFile<File>)exchange.getProperty(FileComponent.FILE_EXCHANGE_FILE)).getAbsoluteFilePath();
		logger.info("triggered camle route at : " + absoluteFilePath);

		// consult the file map for the existence of the file on other nodes
		if (!(fileMapInitializer.isFileAlreadyPresentInTheMasterCopyAndNode(absoluteFilePath))) {
			exchange.getIn().setHeader("copy", "yes");
			exchange.getIn().setHeader("filepath", absoluteFilePath);
			exchange.getIn().setHeader("nodename", CommonUtils.getNodeName());

			// Recording the path means that when the same path triggers again, the check above is
			// true and the exchange takes the "no" branch instead of being copied again.
			fileMapInitializer.addFileToMasterCopy(absoluteFilePath);
			logger.info("the file : " + absoluteFilePath + " copy over to other nodes");
		} else {


			logger.info("the file : " + absoluteFilePath + " is present in the master copy and on node : " + CommonUtils.getNodeName());


			// The same filepath and nodename headers are set as on the copy branch, so both bean
			// calls in the route get their two arguments.
			exchange.getIn().setHeader("filepath", absoluteFilePath);
			exchange.getIn().setHeader("nodename", CommonUtils.getNodeName());
			exchange.getIn().setHeader("copy", "no");
		} 


	}

	public FileMapInitializer getFileMapInitializer() {
		return fileMapInitializer;
	}

	public void setFileMapInitializer(FileMapInitializer fileMapInitializer) {
		this.fileMapInitializer = fileMapInitializer;
	}
}
