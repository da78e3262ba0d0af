/*
 * Exception for file synchronization failures, carrying a message for the user, a cause, or both,
 * up to SpectrumRuntimeException.
 */
package com.pb.spectrum.platform.server.common.filesync.exceptions;

import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;

public class FileSynchronizationException extends SpectrumRuntimeException {
	public FileSynchronizationException(Throwable cause) {
		super(cause);
	}

	public FileSynchronizationException(String messageToUser) {
		super(messageToUser);
	}

	public FileSynchronizationException(String messageToUser, Throwable cause) {
		super(messageToUser, cause);
	}

}
