/*
 * Maps a client filter's JSON to an SqlFilter. It looks up the class for the type, scanning the
 * @FilterFor classes on a miss, then instantiates it and copies the field and value.
 */
package com.dorsatec.kernel.db.filter;

import com.dorsatec.kernel.Kernel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Makes the SqlFilter of a client filter {"type": ..., "field" (or "property"): ..., "value": ...}; the type
 * ("string" when absent) picks the filter registered for it or marked @FilterFor it.
 */
public class SqlFilterFactory {

	private static final Map<String, Class<? extends SqlFilter>> filters = new ConcurrentHashMap<>();

	public static void registerFilter(String type, Class<? extends SqlFilter> filter) {
		filters.put(type, filter);
	}

	public static SqlFilter get(JSONObject spec) {
		String type = spec.optString("type", "string");
		Class<? extends SqlFilter> clazz = filters.get(type);
		// On a miss, every @FilterFor class the kernel knows is added, and putIfAbsent keeps the
		// classes already given to registerFilter.
		if (clazz == null) {
			for (Class<?> c : Kernel.instance().usesAnnotation(FilterFor.class)) {
				if (SqlFilter.class.isAssignableFrom(c)) {
					filters.putIfAbsent(c.getAnnotation(FilterFor.class).value(), c.asSubclass(SqlFilter.class));
				}
			}
			clazz = filters.get(type);
		}
		if (clazz == null) {
			throw new IllegalArgumentException("Unknown filter type: " + type);
		}
		try {
			// The filter class needs a no-argument constructor that the factory can access.
			SqlFilter filter = clazz.getDeclaredConstructor().newInstance();
			// field wins over property, and with neither the field is null.
			filter.setField(spec.optString("field", spec.optString("property", null)));
			Object value = spec.opt("value");
			// A JSON null becomes a Java null, so StringFilter yields no criterion.
			filter.setValue(JSONObject.NULL.equals(value) ? null : value);
			return filter;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Cannot create filter " + clazz, e);
		}
	}
}
