package com.pb.spectrum.platform.server.common.filesync.client;

import com.pb.spectrum.platform.server.common.filesync.entities.FileUpdateMessage;
import com.pb.spectrum.platform.server.common.filesync.exceptions.FileSynchronizationException;

/**
 * This interface defines all of the actions that need to performed in response
 * to the events that are captured on the server side
 * 
 * 
 */

public interface FileSynchronizationProvider {

	

	/**
	 * Do something based on the event
	 * 
	 * @param message
	 * @return true of successful, false otherwise
	 * @throws FileSynchronizationException
	 */
	public boolean executeUpdate(FileUpdateMessage message) throws FileSynchronizationException;

}
