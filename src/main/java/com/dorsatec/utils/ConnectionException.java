/*
 * An unchecked exception that carries only a message, no cause.
 */
package com.dorsatec.utils;

public class ConnectionException extends RuntimeException {
	public ConnectionException(String message) {
		super(message);
	}
}
