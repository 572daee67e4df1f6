package com.dorsatec.kernel.di;

import com.dorsatec.utils.Provider;

public interface ValueProvider {

	/**
	 * The provider whose get() gives the value of the field fieldName of ownerClass, which carries
	 * annotation.
	 */
	Provider getProvider(Class ownerClass, Class fieldType, String fieldName, Object annotation);
}
