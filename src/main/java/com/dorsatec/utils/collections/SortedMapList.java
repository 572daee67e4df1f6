package com.dorsatec.utils.collections;

import java.util.TreeMap;

/**
 * A MapList whose keys are kept in their natural order.
 */
public class SortedMapList<K, V> extends MapList<K, V> {

    public SortedMapList() {
        super(new TreeMap<>());
    }
}
