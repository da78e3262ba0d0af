package com.pb.spectrum.platform.server.common.filesync.client;

import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;

/**
 * Listens to the FileWatcherService on the server side. The implementaion of this interface is done on client nodes and the 
 * implementation should the service that needs to be invoked once a notification is calculated on the server  node 
 *
 * 
 */
@RemoteManager (
		contextName="PlatformConfiguration",
		beanName = "fileSynchronizationListener", 
		nodeType = NodeFilter.Configuration
		) 
public interface FileSynchronizationListener {

	/**
	 * Call back method which is invoked on the nodes when an add event is
	 * to happen on filesync
	 * 
	 * @param filePath
	 * @throws Exception 
	 */ 
	public void addFile(String filePath, String nodeName) throws Exception;

	/**
	 * Call back method which is invoked on the nodes when a delete event is  
	 * to happen on filesync
	 * 
	 * @param filePath
	 */
	public void deleteFile(String filePath, String nodeName);

	/**
	 * Don't do any file sync activity on this 
	 * 
	 * @param filePath
	 */
	public void ignoreAlreadyPresentFile(String filePath, String nodeName);
}
