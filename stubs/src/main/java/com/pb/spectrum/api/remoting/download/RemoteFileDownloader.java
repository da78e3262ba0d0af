// Stand-in for the host platform's download service: fetches a URL into a local file with commons-io.
package com.pb.spectrum.api.remoting.download;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads a file from another node of the cluster.
 */
public class RemoteFileDownloader {

	private static final Logger logger = LoggerFactory.getLogger(RemoteFileDownloader.class);

	/**
	 * Fetches the url into folderPath/fileName, creating the folder when it is missing.
	 */
	public void downloadFile(String url, String folderPath, String fileName) throws IOException {
		logger.info("downloading {} into {}", url, folderPath + File.separator + fileName);
		FileUtils.copyURLToFile(new URL(url), new File(folderPath, fileName));
	}
}
