package com.dorsatec.utils.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A key holding a list of values. Putting a null value only creates the key, with an empty list.
 */
public class MapList<K, V> {

    protected final Map<K, List<V>> map;

    protected MapList(Map<K, List<V>> map) {
        this.map = map;
    }

    public void put(K key, V value) {
        List<V> list = map.computeIfAbsent(key, k -> new ArrayList<>());
        if (value != null) add(list, value);
    }

    protected void add(List<V> list, V value) {
        list.add(value);
    }

    /**
     * The values of the key; null for a key never put.
     */
    public List<V> get(K key) {
        return map.get(key);
    }

    public Set<K> keySet() {
        return map.keySet();
    }

    public Collection<List<V>> values() {
        return map.values();
    }

    /**
     * Removes one value; the key goes with its last value.
     */
    public void remove(K key, V value) {
        List<V> list = map.get(key);
        if (list == null) return;
        list.remove(value);
        if (list.isEmpty()) map.remove(key);
    }
}
