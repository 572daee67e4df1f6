/*
 * Turns each result row into a map from column name to string value, holding only the configured
 * columns in their given order, and gathers the maps into a list in cursor order.
 */
package com.dorsatec.index;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One map of column to value per row, for the given columns.
 */
public class ListMapOutputFormat implements OutputFormat<List<Map<String, String>>> {

    private final List<String> columns;

    public ListMapOutputFormat(List<String> columns) {
        this.columns = columns;
    }

    @Override
    public List<Map<String, String>> format(Output rows) {
        List<Map<String, String>> list = new ArrayList<>();
        while (rows.next()) {
            Map<String, String> row = new LinkedHashMap<>();
            // LinkedHashMap keeps the order of the columns list; a column named twice keeps one
            // entry.
            columns.forEach(c -> row.put(c, rows.getString(c)));
            list.add(row);
        }
        return list;
    }

    @Override
    public List<Map<String, String>> empty() {
        return new ArrayList<>();
    }
}
