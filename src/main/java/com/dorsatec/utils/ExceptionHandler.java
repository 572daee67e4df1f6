package com.dorsatec.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports errors: logs them under the given class and hands them to GLOBAL_HANDLER (e.g. an APM client).
 */
public class ExceptionHandler {

	private static final Logger log = LoggerFactory.getLogger(ExceptionHandler.class);

	/** Receives every reported error; by default it does nothing more. */
	public static Handler<Throwable> GLOBAL_HANDLER = e -> {
	};

	/** An unexpected error in context (e.g. the request URL). */
	public static void handle(Throwable e, String context, Class<?> source) {
		LoggerFactory.getLogger(source).error(context, e);
		report(e);
	}

	public static void handleError(Throwable e, String msg, Class<?> source) {
		LoggerFactory.getLogger(source).error(msg, e);
		report(e);
	}

	/** An expected error, already shown to the user: reported, logged only at debug level. */
	public static void notice(Throwable e) {
		log.debug("Notice", e);
		report(e);
	}

	private static void report(Throwable e) {
		try {
			GLOBAL_HANDLER.handle(e);
		} catch (Exception ex) {
			log.warn("Error handler failed: {}", ex.toString());
		}
	}
}
