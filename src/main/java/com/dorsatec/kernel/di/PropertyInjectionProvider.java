package com.dorsatec.kernel.di;

import java.lang.reflect.Field;
import java.util.function.Consumer;

public interface PropertyInjectionProvider {

	/**
	 * listener is given every @Property field of the classes the kernel injects from now on.
	 */
	void registerPropertyListener(Consumer<Field> listener);
}
