/*
 * Wraps a resolver so each non-null value it resolves passes through a filter; null, meaning an
 * unknown variable, is returned untouched, so the filter never sees it.
 */
package com.dorsatec.utils;

/**
 * A resolver whose values pass through a filter.
 */
public class ValueResolverFilterWrapper implements ValueResolver {

	private final ValueResolver resolver;
	private final ValueResolverFilter filter;

	public ValueResolverFilterWrapper(ValueResolver resolver, ValueResolverFilter filter) {
		this.resolver = resolver;
		this.filter = filter;
	}

	@Override
	public Object resolveVariable(String name) {
		Object value = resolver.resolveVariable(name);
		return value == null ? null : filter.filter(value);
	}
}
