/*
 * Argument checks that fail with a ValidationException carrying the caller's message.
 */
package com.dorsatec.utils;

public class ValidationUtils {
	public static void notNull(Object value, String message) {
		if (value == null) {
			throw new ValidationException(message);
		}
	}
}
