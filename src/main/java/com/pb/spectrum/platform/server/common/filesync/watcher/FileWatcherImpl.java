package com.pb.spectrum.platform.server.common.filesync.watcher;

import com.g1.dcg.server.deploy.Deployer;
import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Registrar;
import com.g1.dcg.server.scanner.ScanDirectoryHandler;
import com.pb.spectrum.platform.server.common.cluster.ClusterInfo;
import com.pb.spectrum.platform.server.common.filesync.client.FileSynchronizationListener;
import com.pb.spectrum.platform.server.common.filesync.init.FileMapInitializer;
import com.pb.spectrum.platform.server.common.filesync.utils.CommonUtils;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines a file watcher that can receive events that are related to files and
 * directories added/deleted/modified.
 */
public class FileWatcherImpl implements ScanDirectoryHandler , Registrar<Deployer>{

	private static final Logger logger = LoggerFactory.getLogger(FileWatcherImpl.class);

	private boolean watchSubDirectories = true;
	private FileMapInitializer fileMapInitializer;
	public ClusterInfo getClusterInfo() {
		return clusterInfo;
	}

	

	public FileSynchronizationListener getFileSynchronizationListener() {
		return fileSynchronizationListener;
	}



	public void setFileSynchronizationListener(FileSynchronizationListener fileSynchronizationListener) {
		this.fileSynchronizationListener = fileSynchronizationListener;
	}



	public void setClusterInfo(ClusterInfo clusterInfo) {
		this.clusterInfo = clusterInfo;
	}

	private FileSynchronizationListener fileSynchronizationListener;
	private ClusterInfo clusterInfo;
	
	
	
	

	public FileMapInitializer getFileMapInitializer() {
		return fileMapInitializer;
	}



	public void setFileMapInitializer(FileMapInitializer fileMapInitializer) {
		this.fileMapInitializer = fileMapInitializer;
	}

	/**
	 * <p>
	 * Sets whether the scanner should watch sub-directories of the watched
	 * directory.
	 * </p>
	 * 
	 * @param watchSubDirectories
	 *            true if the scanner should watch sub-directories of the
	 *            watched directory
	 */
	public void setWatchSubDirectories(boolean watchSubDirectories) {
		this.watchSubDirectories =  watchSubDirectories;
	}

	/**
	 * <p>
	 * Returns true if the scanner should watch sub-directories of the watched
	 * directory.
	 * </p>
	 * 
	 * @return true if the scanner should watch sub-directories of the watched
	 *         directory
	 */
	public boolean watchSubDirectories() {
		return watchSubDirectories;
	}

	

	/**
	 * All handlers synchronize on this instance, so events run one at a time. The reentrant
	 * monitor lets fileUpdated call fileAdded. Any Throwable is logged and swallowed.
	 */
	@Override
	public synchronized void fileAdded(URL url) {
		if(!fileMapInitializer.isFileSynchronizationEnabled()) return;
		logger.info("New File added : {}", url);
		try {
			
			File file = FileUtils.toFile(url);
		
			if (!fileMapInitializer.isFileAlreadyPresentInTheMasterCopyAndNode(file.getAbsolutePath())) {
				logger.info("New File added " + file.getAbsolutePath() + " Publish notification for other nodes to download" );
				// The master copy is updated before the notification goes out. This node's address
				// is sent as the origin.
				fileMapInitializer.addFileToMasterCopy( file.getAbsolutePath());
				fileSynchronizationListener.addFile(file.getAbsolutePath(), CommonUtils.getNodeName());
				// nothing more to do file would be downloaded by other nodes
			} else
				logger.info("File already in the distributed " + file.getAbsolutePath());
		} catch (Throwable e) {
			logError("Unable to add file", e, url);
		}
	}

	@Override
	public synchronized void fileUpdated(URL url) {
		
		try {
			 // An update is handled as an add. The sync-enabled check happens inside fileAdded,
			 // and nothing is published when the presence check already passes.
			 fileAdded(url);
		} catch (Throwable e) {
			logError("Unable to redeploy file", e, url);
		}
	}

	/**
	 * A tracked file is removed from the master copy and the deletion is broadcast. An untracked
	 * path is only deleted locally. deleteIfExists does nothing if the path is gone, and it throws
	 * for a non-empty directory, which is caught and logged below.
	 */
	@Override
	public synchronized void fileRemoved(URL url) {
		if(!fileMapInitializer.isFileSynchronizationEnabled()) return;
		logger.info("File deleted : {}", url);
		try {
			File file = FileUtils.toFile(url);
			if (fileMapInitializer.isFileAlreadyPresentInTheMasterCopy(file.getAbsolutePath())) { 
			logger.info("File deleted " + file.getAbsolutePath() + " Publish notification for other nodes to delete it." );
			fileMapInitializer.removeFileFromMasterCopy(file.getAbsolutePath());
			fileSynchronizationListener.deleteFile(file.getAbsolutePath(), CommonUtils.getNodeName());
			
			}else {
				logger.info("File not in the distributed map "  + file.getAbsolutePath()  +  " delete local file if it exists");
				  Path path = Paths.get(file.getAbsolutePath());
				  Files.deleteIfExists(path);
			}

		} catch (Throwable e) {
			logError("Unable to undeploy file", e, url);
		} 
	}

	
	/**
	 * Just logs an error telling the user that the given file could not be
	 * processed.
	 * 
	 * @param msg
	 *            The main error message.
	 * @param e
	 *            The exception.
	 * @param url
	 *            The file URL.
	 */
	private void logError(String msg, Throwable e, URL url) {
		// Only the file name is logged, not the full path.
		String filename = FileUtils.toFile(url).getName();
		logger.error(msg + " [" + filename + "]", e);
	}



	/**
	 * Registration only logs; the deployer is not kept.
	 */
	@Override
	public void register(Deployer deployer) throws DeploymentException {
		logger.info("File Deployer called : {}" , deployer );
	}



	@Override
	public void unregister(Deployer deployer) throws DeploymentException {
		logger.info("File unregister Deployer called : {}" , deployer );
		
	}

}
