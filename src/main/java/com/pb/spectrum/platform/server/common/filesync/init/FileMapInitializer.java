/*
 * Remote contract for the file synchronization map: checks on whether a path is in the shared
 * master copy and matches the local file, edits to that copy, and run-time changes to the set of
 * watched folders.
 */
package com.pb.spectrum.platform.server.common.filesync.init;

import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;
import com.pb.spectrum.platform.server.common.filesync.entities.FileEntity;

import java.io.File;
import java.util.List;

/**
 * Exposed as bean fileMapInitializer in the PlatformConfiguration context for configuration nodes.
 */
@RemoteManager(contextName = "PlatformConfiguration", beanName = "fileMapInitializer", nodeType = NodeFilter.Configuration)
public interface FileMapInitializer {
	
	public boolean isFileSynchronizationEnabled();
		
	public boolean isFileAlreadyPresentInTheMasterCopyAndNode(String filePath);
	
	public void addFileToMasterCopy(String filePath);
	
	public void removeFileFromMasterCopy(String filePath);
	
	public List<String> getConfiguredFolders();
	
	public String getNodeName();

	public boolean isSameAlreadyFilePresentInThisNode(String filePath, FileEntity file);
	
	public boolean isFileAlreadyPresentInTheMasterCopy(String filePath);
	
	public void addFoldersToBeWatched(File folderPath);
	
	public void removeFolderFromBeingWatched(File folderPath);
		
}
