package com.dorsatec.action;

/**
 * An action whose result is returned to the caller.
 */
public interface ActionResponseInterface<T> {
	T execute();
}
