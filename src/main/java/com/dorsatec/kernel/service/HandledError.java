package com.dorsatec.kernel.service;

/**
 * Bound to the thread once an error has been handled, so that it is not handled twice.
 */
public class HandledError {

	private final RuntimeException error;

	public HandledError(RuntimeException error) {
		this.error = error;
	}
}
