package com.dorsatec.utils.collections;

import java.util.LinkedHashMap;

/**
 * A MapList whose keys keep the order they were first put in.
 */
public class LinkedMapList<K, V> extends MapList<K, V> {

    public LinkedMapList() {
        super(new LinkedHashMap<>());
    }
}
