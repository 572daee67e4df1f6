package com.dorsatec.kernel.db.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A page of items with the total number of items, as sent to clients.
 */
public class ListWrapper<T> {

	private final long total;
	private final List<T> items;

	public ListWrapper(Collection<T> items) {
		this(items.size(), new ArrayList<>(items));
	}

	public ListWrapper(long total, List<T> items) {
		this.total = total;
		this.items = items;
	}

	public long getTotal() {
		return total;
	}

	public List<T> getItems() {
		return items;
	}
}
