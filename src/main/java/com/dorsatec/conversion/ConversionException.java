/*
 * The checked exception that reports a conversion failure, with or without a cause.
 */
package com.dorsatec.conversion;

/**
 * A conversion that failed.
 */
public class ConversionException extends Exception {
	public ConversionException(String message) {
		super(message);
	}

	public ConversionException(String message, Throwable cause) {
		super(message, cause);
	}
}
