package com.dorsatec.utils;

/**
 * An exception that carries the HTTP status to answer with.
 */
public interface HttpStatusException {
	int getStatusCode();
}
