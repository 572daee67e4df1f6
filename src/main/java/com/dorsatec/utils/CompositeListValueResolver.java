package com.dorsatec.utils;

/**
 * Asks each resolver in turn; the first non-null value wins. Null resolvers are skipped.
 */
public class CompositeListValueResolver implements ValueResolver {

	private final ValueResolver[] resolvers;

	public CompositeListValueResolver(ValueResolver... resolvers) {
		this.resolvers = resolvers;
	}

	@Override
	public Object resolveVariable(String name) {
		for (ValueResolver resolver : resolvers) {
			Object value = resolver == null ? null : resolver.resolveVariable(name);
			if (value != null) return value;
		}
		return null;
	}
}
