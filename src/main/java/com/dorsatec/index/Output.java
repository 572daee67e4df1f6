package com.dorsatec.index;

/**
 * A cursor over the result rows of a query, read by column name; an output format consumes it.
 */
public interface Output {

    /** Moves to the next row; false when there is none. */
    boolean next();

    /** The value of the column in the current row, or null. */
    String getString(String column);

    Long getLong(String column);
}
