/*
 * Builds FileEntity snapshots of local files, tagged with this host's IP address, and checks a
 * local file against such a snapshot. getFileEntity calls getFolderName and getNodeName for each
 * file, and compare judges a match by size alone.
 */
package com.pb.spectrum.platform.server.common.filesync.utils;

import com.pb.spectrum.platform.server.common.filesync.entities.FileEntity;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils {
	private static final Logger logger = LoggerFactory.getLogger(CommonUtils.class);
	/**
	 * Returns the local host's IP address rather than its host name; a failed lookup is rethrown
	 * as a RuntimeException carrying only the message.
	 */
	public static String getNodeName()
	{
		
		InetAddress inetAddress;
		try {
			inetAddress = InetAddress.getLocalHost();
			System.out.println("IP Address:- " + inetAddress.getHostAddress());
			System.out.println("Host Name:- " + inetAddress.getHostName());
			return inetAddress.getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
		
	}
	public static FileEntity getFileEntity(File f)
	{
		FileEntity fileEntity = new FileEntity();
		fileEntity.setIsDirectory(f.isDirectory());
		fileEntity.setFileSize(f.length());
		fileEntity.setModifiedDate(new Date( f.lastModified()));
		fileEntity.setName(f.getName());
		// Each entity triggers a fresh local-host lookup.
		fileEntity.setServerName(getNodeName());
		fileEntity.setPath(getFolderName(f));
		// If either call throws, the canonical path and creation date stay unset, but the entity
		// is still returned.
		try
		{
		fileEntity.setCanonicalPath(f.getCanonicalPath());
		BasicFileAttributes attr = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
        fileEntity.setCreatedDate(new Date(attr.creationTime().toMillis()));
		}catch (IOException e) {
			e.printStackTrace();
		}
		return fileEntity;
	}
	public static String getFolderName(File f)
	{
		 // A plain file with no parent in its path, such as "a.txt", yields null.
		 return f.isDirectory() ? f.getPath() : f.getParent(); 
	}
	public static boolean compare(File file, FileEntity fileEntity) {
		logger.info("comparing files : local file " + file.getAbsolutePath() + " distributed map file: "
				+ fileEntity.getCanonicalPath());
		boolean same = false;
		try {
			
			// Two directories match at once, without reading attributes.
			if(file.isDirectory() && fileEntity.getIsDirectory())
				return true;
			// A missing local file throws here, so compare returns false.
			BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
			logger.debug("creationTime: " + attr.creationTime() + " isDirectory: " + attr.isDirectory()
			+ " size: "+attr.size());
			
			logger.info("File at local path and size : " + file.getAbsolutePath() + " File entity from distributed map: "
					+ fileEntity.getCanonicalPath() 
					+ " size from map: " + fileEntity.getFileSize() + " local file size :" + file.length());
			// Only sizes are compared: local 1024 against map 1024 counts as the same even if the
			// contents differ.
			if (file.length()  == fileEntity.getFileSize())
				same = true;
		} catch (IOException e) {
			System.out.println (e);
			e.printStackTrace();
		}
		return same;

	}
}
