package com.dorsatec.pql;

import java.util.Collections;
import java.util.List;

/**
 * A column named in the SELECT list of a query. Columns are equal when their names are, ignoring case.
 */
public class QueryColumn {

    private final String name;

    QueryColumn(String name) {
        this.name = name;
    }

    public static QueryColumn name(String column) {
        return "*".equals(column) ? new MatchAllColumn() : new QueryColumn(column);
    }

    public String getName() {
        return name;
    }

    /** The index names this column reads. */
    public List<String> getCustomIndexes() {
        return Collections.singletonList(name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QueryColumn && name.equalsIgnoreCase(((QueryColumn) o).name);
    }

    @Override
    public int hashCode() {
        return name.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
