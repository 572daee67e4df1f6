package com.dorsatec.utils;

import groovy.lang.Closure;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls a condition until it is true or the timeout expires (then a warning is logged and the call returns).
 */
public class WaitUtils {
	private static final Logger log = LoggerFactory.getLogger(WaitUtils.class);
	private static final long POLL = 100;

	public static void until(Closure<Boolean> condition, int timeoutMs) {
		untilTrue(() -> Boolean.TRUE.equals(condition.call()), timeoutMs);
	}

	public static void untilTrue(Supplier<Boolean> condition, int timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!Boolean.TRUE.equals(condition.get())) {
			if (System.currentTimeMillis() >= end) {
				log.warn("Condition not met within {}ms", timeoutMs);
				return;
			}
			Utils.sleep(POLL);
		}
	}
}
