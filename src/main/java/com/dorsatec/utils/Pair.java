/*
 * Holds a fixed key and value, created only through the static of factory.
 */
package com.dorsatec.utils;

public class Pair<K, V> {
	private final K key;
	private final V value;

	private Pair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public static <K, V> Pair<K, V> of(K key, V value) {
		return new Pair<>(key, value);
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}
}
