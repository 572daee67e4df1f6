package com.dorsatec.index;

/**
 * The result of a query: the number of matches, whatever start and limit are, and the data of the output format.
 */
public class QueryResults<T> {

    private final long count;
    private final T data;

    public QueryResults(long count, T data) {
        this.count = count;
        this.data = data;
    }

    public long getCount() {
        return count;
    }

    public T getData() {
        return data;
    }
}
