/*
 * Joins array items with a separator through the Commons Lang join.
 */
package com.dorsatec.utils;

import org.apache.commons.lang.StringUtils;

public class ArrayUtils {

	public static String join(Object[] items, String sep) {
		return StringUtils.join(items, sep);
	}
}
