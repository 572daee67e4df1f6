package com.dorsatec.utils;

/**
 * Variable lookup for interpolation and expressions.
 */
public interface ValueResolver {

	/** The value of the variable, null when it is unknown. */
	Object resolveVariable(String name);
}
