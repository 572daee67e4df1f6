/*
 * An exception type that carries only the message passed to LocalException.
 */
package com.dorsatec.utils;

public class UserException extends LocalException {
	public UserException(String message) {
		super(message);
	}
}
