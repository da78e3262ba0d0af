// Stand-in for the host platform's base runtime exception: the three constructors that the module calls.
package com.pb.spectrum.platform.server.common.api;

/**
 * Unchecked exception of the host platform.
 */
public class SpectrumRuntimeException extends RuntimeException {
	public SpectrumRuntimeException(Throwable cause) {
		super(cause);
	}

	public SpectrumRuntimeException(String messageToUser) {
		super(messageToUser);
	}

	public SpectrumRuntimeException(String messageToUser, Throwable cause) {
		super(messageToUser, cause);
	}
}
