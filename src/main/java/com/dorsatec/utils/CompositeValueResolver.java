/*
 * Routes dotted variable names to resolvers registered by prefix.
 */
package com.dorsatec.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Resolves "prefix.name" with the resolver added under prefix, asking it for name.
 */
public class CompositeValueResolver implements ValueResolver {

	private final Map<String, ValueResolver> resolvers = new LinkedHashMap<>();

	public void addResolver(String prefix, ValueResolver resolver) {
		resolvers.put(prefix, resolver);
	}

	@Override
	public Object resolveVariable(String name) {
		int dot = name.indexOf('.');
		// Only the first dot splits, so "doc.meta.title" asks the "doc" resolver for "meta.title";
		// a name without a dot resolves to null.
		if (dot < 0) return null;
		ValueResolver resolver = resolvers.get(name.substring(0, dot));
		return resolver == null ? null : resolver.resolveVariable(name.substring(dot + 1));
	}
}
