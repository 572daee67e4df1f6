package com.dorsatec.kernel.service;

import com.dorsatec.utils.Provider;

/**
 * Asks its providers in order and answers the first value that is not null.
 */
public class CompositeProvider implements Provider<Object> {

	private final Provider[] providers;

	private CompositeProvider(Provider[] providers) {
		this.providers = providers;
	}

	public static Provider compose(Provider... providers) {
		return new CompositeProvider(providers);
	}

	@Override
	public Object get() {
		for (Provider provider : providers) {
			Object value = provider.get();
			if (value != null)
				return value;
		}
		return null;
	}
}
