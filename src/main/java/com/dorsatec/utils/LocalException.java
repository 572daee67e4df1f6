package com.dorsatec.utils;

/**
 * An expected error: the message is logged, the user message is shown to the user.
 */
public class LocalException extends RuntimeException {
	private final String userMessage;

	public LocalException(String message) {
		this(message, message);
	}

	public LocalException(String message, String userMessage) {
		super(message);
		this.userMessage = userMessage;
	}

	public String getUserMessage() {
		return userMessage;
	}
}
