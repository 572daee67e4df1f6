package com.dorsatec.utils.collections;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A MapList whose value lists are kept in the values' natural order (the values are Comparable).
 */
public class SortedValueMapList<K, V> extends MapList<K, V> {

    public SortedValueMapList() {
        super(new HashMap<>());
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void add(List<V> list, V value) {
        int i = Collections.binarySearch((List<Comparable<Object>>) list, value);
        list.add(i < 0 ? -i - 1 : i, value);
    }
}
