/*
 * Applies a FileUpdateMessage on the local node. DELETE_LOCAL removes a file or a whole directory
 * tree. ADD_LOCAL downloads the file from a node the cluster reports as non-local, into the
 * message's folder and name. The download URL is built like the listener's: base URL, then
 * "/managers/download/config/watchedfiles/", then the Base64 URL-encoded path.
 */
package com.pb.spectrum.platform.server.common.filesync.client;

import com.pb.spectrum.api.remoting.download.RemoteFileDownloader;
import com.pb.spectrum.platform.server.common.cluster.ClusterInfo;
import com.pb.spectrum.platform.server.common.filesync.entities.FileUpdateMessage;
import com.pb.spectrum.platform.server.common.filesync.exceptions.FileSynchronizationException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Applies file update messages on the local node by deleting files or
 * downloading them from another node of the cluster
 * 
 * 
 */
public class FileSynchronizationManager implements FileSynchronizationProvider {
	private final static String FILE_ENDPOINT = "/config/watchedfiles/";
	private final static String FILE_DOWNLOAD_PATH = "/managers/download" + FILE_ENDPOINT;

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

	@Override
	public boolean executeUpdate(FileUpdateMessage message) throws FileSynchronizationException {
		// This stays false for any action other than the two handled, and for a delete that found
		// nothing to remove.
		boolean actionSuccessful = false;

		try {
			if (message.getFileAction() == FileUpdateMessage.Action.DELETE_LOCAL) {
				actionSuccessful = deleteFile(message.getFilePath());
			} else if (message.getFileAction() == FileUpdateMessage.Action.ADD_LOCAL) {
				String folderPath = message.getFolderPath();
				String fileName = message.getFileName();
				remoteFileDownloader.downloadFile(generateUrl(message.getFilePath()), folderPath, fileName);
				actionSuccessful = true;
			}
		} catch (Exception e) {
			// Any failure, including I/O errors and download errors, is rethrown with only its
			// message; the original exception is not attached as the cause.
			throw new FileSynchronizationException(e.getMessage());
		}

		return actionSuccessful;

	}

	/**
	 * Delete a file or directory
	 * 
	 * @param filePath
	 * @return true if successful
	 * @throws IOException
	 */
	private boolean deleteFile(String filePath) throws IOException {

		boolean isDeleted = false;
		Path path = Paths.get(filePath);

		// A regular file is deleted directly, and a directory is removed with its contents. A path
		// that does not exist matches neither branch and returns false.
		if (Files.isRegularFile(path)) {
			isDeleted = Files.deleteIfExists(path);
		} else if (Files.exists(path) && Files.isDirectory(path)) {
			isDeleted = deleteDirectoryAndItsContents(path);
		}

		return isDeleted;
	}

	private boolean deleteDirectoryAndItsContents(Path directoryPath) throws IOException {
		try (Stream<Path> paths = Files.walk(directoryPath)) {
			// Reverse order puts children before their parents, for example "/d/f" before "/d", so
			// each directory is empty when its turn comes. The boolean results of File.delete are
			// not examined.
			paths.sorted(Comparator.reverseOrder()).map(Path::toFile).peek(System.out::println).forEach(File::delete);
		}
		// Returns true once the walk has completed.
		return true;
	}

	/**
	 * private method which the url of the file that needs to be downloaded
	 * 
	 * @param filePath
	 * @return file download url
	 */
	private String generateUrl(String filePath) {
		String base64encodedFilePath = new String(Base64.getUrlEncoder().encode(filePath.getBytes()));
		StringBuilder url = new StringBuilder();
		// The base URL comes from whichever node getNonLocalNodeOfTheCluster returns, not from the
		// node where the file was created.
		url.append(clusterInfo.getHttpInfo().getBaseUrl(clusterInfo.getNonLocalNodeOfTheCluster()))
				.append(FILE_DOWNLOAD_PATH).append(base64encodedFilePath);
		return url.toString();
	}
}
