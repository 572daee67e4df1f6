package com.dorsatec.kernel;

/**
 * An error the program cannot carry on from, such as an invalid licence or a failed database
 * upgrade; thrown from methods without a throws clause.
 */
public class FatalException extends RuntimeException {

	public FatalException(String message) {
		super(message);
	}

	public FatalException(Throwable cause) {
		super(cause);
	}

	public FatalException(String message, Throwable cause) {
		super(message, cause);
	}
}
