/*
 * Thrown by ValidationUtils.notNull; carries only the message it is given.
 */
package com.dorsatec.utils;

public class ValidationException extends LocalException {
	public ValidationException(String message) {
		super(message);
	}
}
