/*
 * Keeps a cluster-wide map from absolute path to FileEntity in step with this node's configured
 * folders. loadFolder creates the map, then either fills it from local filtered files when it is
 * empty or asks the provider to delete local files it lacks. initialize then compares each
 * configured folder with the map and sends DELETE_LOCAL or ADD_LOCAL messages. The folder-watch
 * methods change the folder list and routes at run time, and every method that reads the map needs
 * loadFolder or the setter to have supplied it first.
 */
package com.pb.spectrum.platform.server.common.filesync.init;

import com.pb.spectrum.api.lifecycle.Lifecycle;
import com.pb.spectrum.platform.server.common.cluster.ClusterInfo;
import com.pb.spectrum.platform.server.common.collections.distributed.DistributedCollectionFactory;
import com.pb.spectrum.platform.server.common.collections.distributed.DistributedMap;
import com.pb.spectrum.platform.server.common.filesync.camel.FileSynchronizationRoutesBuilder;
import com.pb.spectrum.platform.server.common.filesync.client.FileSynchronizationProvider;
import com.pb.spectrum.platform.server.common.filesync.entities.FileEntity;
import com.pb.spectrum.platform.server.common.filesync.entities.FileUpdateMessage;
import com.pb.spectrum.platform.server.common.filesync.utils.CommonUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Exported over JMX as the file synchronization manager; getConfiguredFolders is its only managed
 * attribute.
 */
@ManagedResource(objectName = "com.pb.spectrum.platform.common:manager=FileSynchManager", description = "File Synchronization Manager")
public class FileMapInitializerImpl implements FileMapInitializer, Lifecycle {

	private static final Logger logger = LoggerFactory.getLogger(FileMapInitializerImpl.class);

	private static final String FOLDER_NAME_SEPARATOR = ",";

	/**
	 * Master copy: key is a file's absolute path, value the FileEntity recorded for it; loadFolder
	 * replaces it with the factory's map named filesystemsynchronization.
	 */
	private DistributedMap<String, FileEntity> fileSystemDistributedMap;

	private DistributedCollectionFactory distributedCollectionFactory;

	private FileSynchronizationProvider fileSynchronizationProvider;

	private ClusterInfo clusterInfo;

	private FileSynchronizationRoutesBuilder fileSynchronizationRoutesBuilder;

	/**
	 * Source of getConfiguredFolders; the folder-watch methods rewrite it, so the folder list seen
	 * at run time comes from this string.
	 */
	private String commaSeparatedFolders;

	private List<String> configuredFolders;

	/**
	 * Applied to every entry found in a folder scan; rejected entries are neither recorded in the
	 * map nor deleted or downloaded by that scan.
	 */
	private FileFilter fileFilter;

	private boolean isFileSynchronizationEnabled;
	
	@Override
   	public boolean isFileSynchronizationEnabled() {
		return isFileSynchronizationEnabled;
	}

	public void setIsFileSynchronizationEnabled(boolean isEnabled) {
		this.isFileSynchronizationEnabled = isEnabled;
	}

	public FileFilter getFileFilter() {
		return fileFilter;
	}

	public void setFileFilter(FileFilter fileFilter) {
		this.fileFilter = fileFilter;
	}

	public void setCommaSeparatedFolders(String commaSeparatedFolders) {
		this.commaSeparatedFolders = commaSeparatedFolders;
	}

	public FileSynchronizationRoutesBuilder getFileSynchronizationRoutesBuilder() {
		return fileSynchronizationRoutesBuilder;
	}

	public void setFileSynchronizationRoutesBuilder(
			FileSynchronizationRoutesBuilder fileSynchronizationRoutesBuilder) {
		this.fileSynchronizationRoutesBuilder = fileSynchronizationRoutesBuilder;
	}

	public DistributedCollectionFactory getDistributedCollectionFactory() {
		return distributedCollectionFactory;
	}

	public FileSynchronizationProvider getFileSynchronizationProvider() {
		return fileSynchronizationProvider;
	}

	public void setFileSynchronizationProvider(
			FileSynchronizationProvider fileSynchronizationProvider) {
		this.fileSynchronizationProvider = fileSynchronizationProvider;
	}

	public void setDistributedCollectionFactory(
			DistributedCollectionFactory distributedCollectionFactory) {
		this.distributedCollectionFactory = distributedCollectionFactory;
	}

	public DistributedMap<String, FileEntity> getFileSystemDistributedMap() {
		return fileSystemDistributedMap;
	}

	public void setFileSystemDistributedMap(
			DistributedMap<String, FileEntity> fileSystemDistributedMap) {
		this.fileSystemDistributedMap = fileSystemDistributedMap;
	}

	public ClusterInfo getClusterInfo() {
		return clusterInfo;
	}

	public void setClusterInfo(ClusterInfo clusterInfo) {
		this.clusterInfo = clusterInfo;
	}

	/**
	 * Registers a folder at run time: records it and its filtered contents in the map, appends it
	 * to the folder list and adds a route, unless a directory entry with the same path is already
	 * in the map.
	 */
	@Override
	public void addFoldersToBeWatched(File folder) {
      
		if(!isFileSynchronizationEnabled) {
			logger.debug("FileSynchronization disabled. deleting folder from watch not required");
			return;
		}
		
		// Linear scan of the whole map for a directory entry whose path matches the folder's
		// absolute path ignoring case, so /Data/x and /data/x count as one folder.
		boolean alreadyWatchedFolder = false;

		for (String key : fileSystemDistributedMap.keySet()) {
			FileEntity entity = fileSystemDistributedMap.get(key);

			if (entity.getIsDirectory()
					&& entity.getPath().equalsIgnoreCase(
							folder.getAbsolutePath())) {
				logger.info("new folderpath " + folder
						+ " To be added is already being watched");
				alreadyWatchedFolder = true;
				break;

			}
		}

		if (!folder.exists()) {
			folder.mkdirs();
		}

		if (!alreadyWatchedFolder) {
			
			FileEntity newFolderTobeWatched = CommonUtils.getFileEntity(folder);

			// The folder itself is recorded first, without the filter; the recursive listing below
			// also returns the folder, which only overwrites the same key if the filter accepts
			// it.
			fileSystemDistributedMap.putAndUnlock(folder.getAbsolutePath(), newFolderTobeWatched);
			
			if(folder.list().length >0){

				Collection<File> files = FileUtils.listFilesAndDirs(folder,
						TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
				files.forEach(f -> {
					if (fileFilter.accept(f)) {
						fileSystemDistributedMap.putAndUnlock(f
								.getAbsolutePath(), CommonUtils.getFileEntity(f));
					}
				});
			
			}

			// Append the absolute path so getConfiguredFolders sees it, e.g. "/srv/a" becomes
			// "/srv/a,/srv/b" after adding /srv/b; the route is added only after the map holds the
			// folder's entries.
			commaSeparatedFolders = commaSeparatedFolders + FOLDER_NAME_SEPARATOR + folder.getAbsolutePath();
			fileSynchronizationRoutesBuilder.addNewRoute(folder.getAbsolutePath());
		}

	}

	@Override
	public void removeFolderFromBeingWatched(File folderPath) {

		if(!isFileSynchronizationEnabled) {
			logger.debug("FileSynchronization disabled. deleting folder from watch not required");
			return;
		}
		// Only the route and the folder list change; map entries for files under the folder stay
		// in place.
		fileSynchronizationRoutesBuilder.deleteRoute(folderPath.getAbsolutePath());
		// Copied into an ArrayList because Arrays.asList gives a fixed-size list whose remove
		// would throw; the entry goes only if a configured string equals the absolute path
		// exactly.
		List<String> folders = new ArrayList<>(getConfiguredFolders());
		folders.remove(folderPath.getAbsolutePath());
		commaSeparatedFolders = String.join(FOLDER_NAME_SEPARATOR, folders);
	}

	public void loadFolder() {
		if(!isFileSynchronizationEnabled) {
			logger.debug("FileSynchronization disabled. deleting folder from watch not required");
			return;
		}
		logger.debug("starting file synch server");
		// An empty map marks this node as the first to load, so its local files become the master
		// copy; otherwise the map is taken as given and local files it lacks are deleted.
		fileSystemDistributedMap = this.distributedCollectionFactory.createMap("filesystemsynchronization");
		if (!(fileSystemDistributedMap.entrySet().size() > 0)) {

			logger.debug("loading first-server configured folders into distributedmap");
			for (String folderName : getConfiguredFolders()) {
				logger.debug("reading files from folder : " + folderName);
				File parentDirectory = new File(folderName);
				logger.info("folder path : "+parentDirectory.getAbsolutePath());
				Collection<File> files = FileUtils.listFilesAndDirs(new File(folderName),TrueFileFilter.INSTANCE,TrueFileFilter.INSTANCE);
				files.forEach(f -> {
					// The configured folder itself is skipped, compared ignoring case, so only its
					// contents enter the map.
					if(!parentDirectory.getAbsolutePath().equalsIgnoreCase(f.getAbsolutePath())) {
						// Apply Filter
						if(fileFilter.accept(f)){
							fileSystemDistributedMap.putAndUnlock(f.getAbsolutePath(), CommonUtils.getFileEntity(f));	
						}						
					}

				});

			}
		} else {
			logger.info("loading subsequent server. deleting files not in golden copy");
			for (String folderName : getConfiguredFolders()) {
				logger.info("deleting files from this folder : " + folderName);
				deleteOutOfSynchFiles(folderName);
			}

		}
	}
	
	public void initialize() {	
		if (!isFileSynchronizationEnabled) {
			logger.debug("FileSynchronization disabled. Not starting file synch");
			return;
		}

		logger.debug("initialize called after server start");

         for (String folderName : getConfiguredFolders()) {
        	 synchronizeFolder(folderName);
		 }
	}

	private boolean checkIfFirstNodeStarting() {
		boolean isFirstNode = false;
		if (fileSystemDistributedMap != null
				&& !fileSystemDistributedMap.isEmpty()) {
			fileSystemDistributedMap.keySet();
		}

		return isFirstNode;
	}

	/**
	 * For each filtered local entry under the folder, other than the folder itself, whose absolute
	 * path is not a map key, sends DELETE_LOCAL through the provider; entries present in the map
	 * stay even if their contents differ.
	 */
	private void deleteOutOfSynchFiles(String folderName) {
		File parentDirectory = new File(folderName);
		Collection<File> files = FileUtils.listFilesAndDirs(new File(folderName), TrueFileFilter.INSTANCE,TrueFileFilter.INSTANCE);
		files.forEach(file -> {
			if (!parentDirectory.getAbsolutePath().equals(file.getAbsolutePath())) {
				if(fileFilter.accept(file)) {// Apply Filter

					if (fileSystemDistributedMap.get(file.getAbsolutePath()) == null) {
						logger.debug("file {}"
								+ file.getAbsolutePath()
								+ " does not exist is distributed map,hence deleting");
						FileUpdateMessage message = getFileUpdateMessage(file,
								FileUpdateMessage.Action.DELETE_LOCAL);
						fileSynchronizationProvider.executeUpdate(message);
					}
				}
			}
		});

	}

	/**
	 * Two passes. The first walks local filtered entries: no map key means DELETE_LOCAL, a key
	 * whose entity CommonUtils.compare rejects means ADD_LOCAL, a match means nothing. The second
	 * walks every map key, not just this folder's, and requests ADD_LOCAL for each entity whose
	 * canonical path is missing locally or differs.
	 */
	private void synchronizeFolder(String folderName) {
		File parentDirectory = new File(folderName);
		Collection<File> files = FileUtils.listFilesAndDirs(
				new File(folderName), TrueFileFilter.INSTANCE,
				TrueFileFilter.INSTANCE);
		files.forEach(file -> {
			if (!parentDirectory.getAbsolutePath().equals(
					file.getAbsolutePath())) {
				if(fileFilter.accept(file)) {// Apply Filter

					if (fileSystemDistributedMap.get(file.getAbsolutePath()) == null) {
						logger.debug("file {}"
								+ file.getAbsolutePath()
								+ " does not exist is distributed map,hence deleting");
						FileUpdateMessage message = getFileUpdateMessage(file,
								FileUpdateMessage.Action.DELETE_LOCAL);
						fileSynchronizationProvider.executeUpdate(message);
					} else if (!isSameAlreadyFilePresentInThisNode(
							file.getAbsolutePath(),
							fileSystemDistributedMap.get(file
									.getAbsolutePath()))) {
						logger.debug("file {}"
								+ file.getAbsolutePath()
								+ " is not same as master copy in distributed map,hence download and replace local file ");
						FileUpdateMessage message = getFileUpdateMessage(file,
								FileUpdateMessage.Action.ADD_LOCAL);
						// The host name comes from the master entry's server name; DELETE_LOCAL
						// messages carry none.
						message.setHostName(fileSystemDistributedMap
								.get(file.getAbsolutePath()).getServerName());
						fileSynchronizationProvider.executeUpdate(message);
					} else {
						logger.debug("file {}"
								+ file.getAbsolutePath()
								+ " is same as master copy in distributed map,hence no action");
					}
				}
			}
		});

		// verify if all master files are synchronized locally
		fileSystemDistributedMap.keySet().forEach(k -> {
			FileEntity entity = fileSystemDistributedMap.get(k);
			// Uses the entity's canonical path while map keys are absolute paths, so a symlinked
			// folder resolves to its target here.
			File localFile = new File(entity.getCanonicalPath());
			if (!localFile.exists() || !CommonUtils.compare(localFile, entity)) {
				logger.debug("file {}"
						+ localFile.getAbsolutePath()
						+ " is not present in local folder or not updated ,hence download");
				FileUpdateMessage message = getFileUpdateMessage(localFile,
						FileUpdateMessage.Action.ADD_LOCAL);
				message.setHostName(entity.getServerName());
				fileSynchronizationProvider.executeUpdate(message);
			}
		});

	}

	/**
	 * Builds a message from the action, the file's name and its parent folder; for /srv/a/x.txt it
	 * holds name x.txt and folder /srv/a, and callers add the host name for ADD_LOCAL.
	 */
	private FileUpdateMessage getFileUpdateMessage(File file,
			FileUpdateMessage.Action action) {
		FileUpdateMessage message = new FileUpdateMessage();
		message.setFileAction(action);
		message.setFileName(file.getName());
		message.setFolderPath(file.getParent());
		return message;
	}

	private void printMap() {
		fileSystemDistributedMap
				.keySet()
				.forEach(
						k -> System.out.println(fileSystemDistributedMap.get(k)));
	}

	/**
	 * True only when the file exists locally and CommonUtils.compare matches it against the
	 * entity; a missing file gives false rather than an error.
	 */
	@Override
	public boolean isSameAlreadyFilePresentInThisNode(String filePath,FileEntity fileEntity) {
		boolean found = false;
		File f = new File(filePath);
		if (f.exists()) {
			if (CommonUtils.compare(f, fileEntity)) {
				found = true;
			}
		}
		return found;
	}

	/**
	 * Returns false before the map is set, when the path has no entry, or when the local file
	 * differs from that entry.
	 */
	@Override
	public boolean isFileAlreadyPresentInTheMasterCopyAndNode(String filePath) {

		boolean result = false;
		if (fileSystemDistributedMap != null
				&& fileSystemDistributedMap.get(filePath) != null
				&& isSameAlreadyFilePresentInThisNode(filePath,
						fileSystemDistributedMap.get(filePath))) {
			result = true;
		}
		return result;

	}
	
	/**
	 * Checks only that the map holds an entry for the path, without touching the local file; false
	 * while the map is not yet set.
	 */
	@Override
	public boolean isFileAlreadyPresentInTheMasterCopy(String filePath) {

		boolean result = false;
		if (fileSystemDistributedMap != null
				&& fileSystemDistributedMap.get(filePath) != null
				) {
			result = true;
		}
		return result;

	}

	/**
	 * Records the file's current state under the given path, replacing any earlier entry; the map
	 * must already be set.
	 */
	@Override
	public void addFileToMasterCopy(String filePath) {
		this.fileSystemDistributedMap.putAndUnlock(filePath,
				CommonUtils.getFileEntity(new File(filePath)));

	}

	@Override
	public void removeFileFromMasterCopy(String filePath) {
		this.fileSystemDistributedMap.remove(filePath);
	}

	/**
	 * Splits on each comma, so "/srv/a,/srv/b" gives [/srv/a, /srv/b] and a path containing a
	 * comma becomes two entries; the returned list is fixed-size.
	 */
	@Override
	@ManagedAttribute(description = "Get Watched Folders")
	public List<String> getConfiguredFolders() {
		return Arrays.asList(commaSeparatedFolders.split(FOLDER_NAME_SEPARATOR));
	}

	public void setConfiguredFolders(List<String> configuredFolders) {
		this.configuredFolders = configuredFolders;
	}

	@Override
	public String getNodeName() {
		return CommonUtils.getNodeName();
	}

	@Override
	public void deinitialize() throws Exception {
	}
}
