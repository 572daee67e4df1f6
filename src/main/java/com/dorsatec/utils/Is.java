/*
 * Static boolean checks; most delegate to Utils, while the Linux and macOS checks read the os.name
 * system property, lower-cased, and treat a missing property as neither.
 */
package com.dorsatec.utils;

/**
 * Static predicates.
 */
public class Is {

	/** True for null, "", and empty collections, maps and arrays. */
	public static boolean empty(Object value) {
		return Utils.isEmpty(value);
	}

	public static boolean email(String value) {
		return Utils.validateEmail(value);
	}

	public static boolean integer(String value) {
		return Utils.isInteger(value);
	}

	public static boolean number(String value) {
		return Utils.isNumber(value);
	}

	public static boolean windows() {
		return Utils.isWindows();
	}

	public static boolean linux() {
		// Matches "linux" anywhere in the name, whereas mac() requires it as a prefix.
		return System.getProperty("os.name", "").toLowerCase().contains("linux");
	}

	public static boolean mac() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}
}
