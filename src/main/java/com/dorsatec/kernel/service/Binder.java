package com.dorsatec.kernel.service;

public interface Binder {

	/**
	 * Removes the binding; the value bound before it is not restored.
	 */
	void unbind();
}
