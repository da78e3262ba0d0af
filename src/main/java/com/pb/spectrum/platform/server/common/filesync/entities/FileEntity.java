package com.pb.spectrum.platform.server.common.filesync.entities;

import java.io.Serializable;
import java.sql.Date;

/**
 * A watched file or folder as the master copy records it. Serializable, since the master copy is a
 * distributed map.
 */
public class FileEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean isDirectory;
	private long fileSize;
	private Date modifiedDate;
	private Date createdDate;
	private String name;
	private String serverName;
	/** The folder: the directory itself, or the parent of a file. */
	private String path;
	private String canonicalPath;

	public boolean getIsDirectory() {
		return isDirectory;
	}

	public void setIsDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getCanonicalPath() {
		return canonicalPath;
	}

	public void setCanonicalPath(String canonicalPath) {
		this.canonicalPath = canonicalPath;
	}
}
