package com.dorsatec.index;

import java.sql.SQLException;

/**
 * Turns the result rows of a query into the query's result data (a list, a file, one id...).
 */
public interface OutputFormat<T> {

    T format(Output rows) throws SQLException;

    /** The result when nothing matches. */
    T empty();
}
