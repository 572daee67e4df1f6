/*
 * Resolves variable values by name from a map given at construction.
 */
package com.dorsatec.utils;

import java.util.Map;

/**
 * Resolves variables from a map.
 */
public class MapValueResolver implements ValueResolver {

	private final Map map;

	public MapValueResolver(Map map) {
		this.map = map;
	}

	@Override
	public Object resolveVariable(String name) {
		// A null map resolves every name to null.
		return map == null ? null : map.get(name);
	}
}
