/*
 * Each changed value is first written to the system properties, where null clears the property,
 * because the kernel reads fields back from there. The kernel then re-injects the instances that
 * read any changed name and runs their @PropertyChanged methods. Only after that are the listeners
 * mapped to each name called with the new value. Field listeners are handed straight to the
 * kernel.
 */
package com.dorsatec.kernel;

import com.dorsatec.kernel.di.PropertyChangeListener;
import com.dorsatec.kernel.di.PropertyInjectionProvider;
import com.dorsatec.kernel.di.PropertyMappingService;
import com.dorsatec.kernel.service.Service;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Changes system properties at run time: the @Property fields that read them are set again, then
 * the instances' @PropertyChanged methods and the mapped listeners run.
 */
@Service
public class KernelPropertyService implements PropertyMappingService, PropertyInjectionProvider {

	private final Map<String, List<PropertyChangeListener>> mapped = new ConcurrentHashMap<>();

	@Override
	public void registerPropertyListener(Consumer<Field> listener) {
		Kernel.instance().propertyListeners.add(listener);
	}

	@Override
	public void mapProperty(String name, PropertyChangeListener listener) {
		mapped.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>()).add(listener);
	}

	@Override
	public void propertyChanged(String name, String value) {
		propertiesChanged(Collections.singletonMap(name, value));
	}

	@Override
	public void propertiesChanged(Map<String, String> changed) {
		changed.forEach((name, value) -> {
			if (value == null)
				System.clearProperty(name);
			else
				System.setProperty(name, value);
		});
		// The fields are already updated when the mapped listeners run.
		Kernel.instance().propertiesChanged(changed.keySet());
		changed.forEach((name, value) -> mapped.getOrDefault(name, Collections.emptyList())
				.forEach(l -> l.propertyChanged(value)));
	}
}
