package com.dorsatec.utils;

/**
 * Callback without a result.
 */
public interface Handler<T> {
	void handle(T object) throws Exception;
}
