package com.dorsatec.utils;

/**
 * Starts timing when created; toString gives the elapsed time.
 */
public class StopWatch {
	private final long start = System.currentTimeMillis();

	@Override
	public String toString() {
		return (System.currentTimeMillis() - start) + "ms";
	}
}
