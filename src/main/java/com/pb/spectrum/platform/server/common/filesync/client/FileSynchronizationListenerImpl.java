/*
 * Runs on each node and receives the file events that the watch routes send to the listener proxy.
 * addFile downloads a new file from the node it came from, using a URL built by generateUrl from
 * the cluster's HTTP base URL for that node and the Base64-encoded path. The local copy goes to
 * the same folder and name. deleteFile removes a local path, and ignoreAlreadyPresentFile only
 * logs.
 */
package com.pb.spectrum.platform.server.common.filesync.client;

import com.pb.spectrum.api.remoting.download.RemoteFileDownloader;
import com.pb.spectrum.platform.server.common.cluster.ClusterInfo;
import com.pb.spectrum.platform.server.common.filesync.exceptions.FileSynchronizationException;
import com.pb.spectrum.platform.server.common.filesync.utils.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A remotely exposed service which gets invoked once a file sync activity is
 * passed to ClusterManager
 * 
 *
 */

public class FileSynchronizationListenerImpl implements FileSynchronizationListener {

	private static final Logger logger = LoggerFactory.getLogger(FileSynchronizationListenerImpl.class);
	private final static String FILE_ENDPOINT = "/config/watchedfiles/";

	/**
	 * The download endpoint path becomes "/managers/download/config/watchedfiles/", and the
	 * encoded file path is appended to it.
	 */
	private final static String FILE_DOWNLOAD_PATH = "/managers/download"+FILE_ENDPOINT;

	private RemoteFileDownloader remoteFileDownloader;
	private ClusterInfo clusterInfo;




	public RemoteFileDownloader getRemoteFileDownloader() {
		return remoteFileDownloader;
	}


	public void setRemoteFileDownloader(RemoteFileDownloader remoteFileDownloader) {
		this.remoteFileDownloader = remoteFileDownloader;
	}


	public ClusterInfo getClusterInfo() {
		return clusterInfo;
	}


	public void setClusterInfo(ClusterInfo clusterInfo) {
		this.clusterInfo = clusterInfo;
	}

	/**
	 * private method which the url of the file that needs to be
	 * downloaded
	 * 
	 * @param hostName
	 * @param filePath
	 * @return file download url
	 */
	private String generateUrl(String hostName, String filePath) {
		// The URL-safe Base64 alphabet avoids '+' and '/', so separators in the file path cannot
		// break the URL path segment. It uses the platform default charset.
		String base64encodedFilePath = new String(Base64.getUrlEncoder().encode(filePath.getBytes()));

		StringBuilder url = new StringBuilder();
		url.append(clusterInfo.getHttpInfo().getBaseUrl(hostName))
		.append(FILE_DOWNLOAD_PATH)
		.append(base64encodedFilePath);

		logger.debug("the url of the file to download :" + url.toString());
		return url.toString();
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void addFile(String canonicalFilePath, String sourceNodeName) throws Exception {

		logger.debug("a new file : " + canonicalFilePath + " added to the node : " + sourceNodeName);
		// The source node already has the file, so no download happens there. The comparison
		// ignores case.
		if (!CommonUtils.getNodeName().equalsIgnoreCase(sourceNodeName)) {
			logger.debug("download the file if current node : " + CommonUtils.getNodeName() + " is not same as the source node : " + sourceNodeName);
			// The path is split at the last separator: "/opt/w/a.txt" gives folder "/opt/w" and
			// name "a.txt". If the path has no separator, lastIndexOf returns -1 and substring
			// throws.
			String folderPath = canonicalFilePath.substring(0,canonicalFilePath.lastIndexOf(File.separator));
			String fileName = canonicalFilePath.substring(canonicalFilePath.lastIndexOf(File.separator)+1);
			logger.debug("canonicalFilePath : " + canonicalFilePath + " folderPath : " + folderPath + " fileName: " + fileName + " File.separator :" + File.separator);

			// The file is fetched from the source node and written to the same absolute folder and
			// name here, so both nodes must use the same paths.
			remoteFileDownloader.downloadFile(generateUrl(sourceNodeName, canonicalFilePath), folderPath, fileName);
		} 
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void deleteFile(String filePath, String nodeName) {
		logger.debug("delete file event received for file : " + filePath + " on node : " + nodeName);
		Path path = Paths.get(filePath);
		try {
			// A missing file is not an error. Any IOException is rethrown as
			// FileSynchronizationException.
			Files.deleteIfExists(path);
		} catch (IOException ioe) {
			throw new FileSynchronizationException("error in deleting file ", ioe);
		}

	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void ignoreAlreadyPresentFile(String filePath, String nodeName) {
		logger.info("ignore file : " + filePath + " as route triggered from the source node : " + nodeName);

	}

}
