package com.dorsatec.kernel.db.dao;

/**
 * One reason why an entity is not valid.
 */
public class ValidationError {

	private final String message;

	public ValidationError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
