/*
 * Maps property names to change listeners and reports single or batched property changes.
 */
package com.dorsatec.kernel.di;

import java.util.Map;

public interface PropertyMappingService {

	void mapProperty(String name, PropertyChangeListener listener);

	void propertyChanged(String name, String value);

	void propertiesChanged(Map<String, String> changed);
}
