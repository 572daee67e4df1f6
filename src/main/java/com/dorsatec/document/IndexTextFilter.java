package com.dorsatec.document;

import com.dorsatec.DocumentModel;
import com.dorsatec.utils.text.TextFilter;

/**
 * An IndexFilter that applies a plain text filter to the value.
 */
public class IndexTextFilter implements IndexFilter {
	private final TextFilter filter;

	public IndexTextFilter(TextFilter filter) {
		this.filter = filter;
	}

	@Override
	public String filter(String value, DocumentModel model) {
		return filter.filter(value);
	}
}
