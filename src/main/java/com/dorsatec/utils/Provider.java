/*
 * Supplies a value of type T on demand, taking no input.
 */
package com.dorsatec.utils;

public interface Provider<T> {
	T get();
}
