package com.dorsatec.utils;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Exception helpers.
 */
public class Errors {

	/** e itself or the first of its causes that is a type, else null (also for a null e). */
	public static <T extends Throwable> T getCause(Throwable e, Class<T> type) {
		for (int depth = 0; e != null && depth < 100; e = e.getCause(), depth++) {
			if (type.isInstance(e)) return type.cast(e);
			if (e.getCause() == e) break;
		}
		return null;
	}

	/** The root cause as "Type: message", HTML-escaped and without a stack trace, fit to show to a client. */
	public static String sanitize(Throwable e) {
		Throwable root = e;
		while (root.getCause() != null && root.getCause() != root) root = root.getCause();
		String msg = root.getMessage() == null ? e.getMessage() : root.getMessage();
		return StringEscapeUtils.escapeHtml(root.getClass().getSimpleName() + (msg == null ? "" : ": " + msg));
	}
}
