package com.pb.spectrum.platform.server.common.filesync.entities;

import java.io.File;

/**
 * What to do to one file on this node: delete it, or download it from another node.
 */
public class FileUpdateMessage {

	public enum Action {
		ADD_LOCAL, DELETE_LOCAL
	}

	private Action fileAction;
	private String fileName;
	private String folderPath;
	private String hostName;

	public Action getFileAction() {
		return fileAction;
	}

	public void setFileAction(Action fileAction) {
		this.fileAction = fileAction;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * @return the file's absolute path: folderPath, separator, fileName
	 */
	public String getFilePath() {
		return folderPath + File.separator + fileName;
	}
}
