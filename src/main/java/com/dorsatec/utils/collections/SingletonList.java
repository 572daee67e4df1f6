package com.dorsatec.utils.collections;

/**
 * Holds the first non-null value offered since the last clear(); later values are ignored.
 */
public class SingletonList<T> {

    private T value;

    public void clear() {
        value = null;
    }

    public void set(T value) {
        if (this.value == null) this.value = value;
    }

    public T get() {
        return value;
    }
}
