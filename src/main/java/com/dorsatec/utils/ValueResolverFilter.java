package com.dorsatec.utils;

/**
 * Filters each value a wrapped resolver returns (e.g. escaping for a query), see ValueResolverFilterWrapper.
 */
public interface ValueResolverFilter {

	/** The filtered value; called for non-null values only. */
	Object filter(Object value);
}
