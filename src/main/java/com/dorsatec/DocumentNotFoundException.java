package com.dorsatec;

/**
 * A document that was asked for does not exist.
 */
public class DocumentNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DocumentNotFoundException(String message) {
		super(message);
	}
}
