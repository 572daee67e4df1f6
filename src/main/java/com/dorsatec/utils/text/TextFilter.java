package com.dorsatec.utils.text;

/**
 * Turns a text value into its stored form (see com.dorsatec.document.IndexTextFilter).
 */
public interface TextFilter {
	String filter(String text);
}
