package com.dorsatec.kernel.service;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.utils.Provider;

/**
 * The value bound to the current thread (Kernel.bind(X).toThreadLocal) for the type this provider
 * is asked for.
 */
public class ThreadScopedServiceProvider implements Provider<Object> {

	@Override
	public Object get() {
		return Kernel.threadBound();
	}
}
