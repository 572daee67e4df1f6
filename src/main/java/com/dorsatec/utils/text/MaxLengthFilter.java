package com.dorsatec.utils.text;

/**
 * Truncates text longer than the given number of characters.
 */
public class MaxLengthFilter implements TextFilter {
	protected final int max;

	public MaxLengthFilter(int max) {
		this.max = max;
	}

	@Override
	public String filter(String text) {
		return text == null || text.length() <= max ? text : text.substring(0, max);
	}
}
