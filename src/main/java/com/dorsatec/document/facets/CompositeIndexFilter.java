package com.dorsatec.document.facets;

import com.dorsatec.DocumentModel;
import com.dorsatec.document.IndexFilter;

/**
 * Applies its filters in order, each to the result of the previous one.
 */
public class CompositeIndexFilter implements IndexFilter {
	private final IndexFilter[] filters;

	public CompositeIndexFilter(IndexFilter... filters) {
		this.filters = filters;
	}

	@Override
	public String filter(String value, DocumentModel model) {
		for (IndexFilter filter : filters) {
			value = filter.filter(value, model);
		}
		return value;
	}
}
