package com.dorsatec.kernel.db;

/**
 * Turns a key (id, name, path, query, instance...) into an entity; null when nothing matches.
 */
public interface Resolver<T> {

	T resolve(Object key);
}
