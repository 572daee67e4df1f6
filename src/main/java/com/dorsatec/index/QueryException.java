package com.dorsatec.index;

/**
 * A query that cannot be answered, e.g. one naming an unknown source value.
 */
public class QueryException extends Exception {

    public QueryException(String message) {
        super(message);
    }
}
