package com.dorsatec.kernel;

/**
 * An error that must halt the startup: a service that throws it while auto-starting stops the
 * process.
 */
public class FatalException extends RuntimeException {

	public FatalException(String message) {
		super(message);
	}

	public FatalException(String message, Throwable cause) {
		super(message, cause);
	}

	public FatalException(Throwable cause) {
		super(cause);
	}
}
