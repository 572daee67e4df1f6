/*
 * Collects the docId of each result row as a Long, in cursor order, into a new list.
 */
package com.dorsatec.index;

import java.util.ArrayList;
import java.util.List;

/**
 * The ids of the matching documents.
 */
public class ListDocIdOutputFormat implements OutputFormat<List<Long>> {

    @Override
    public List<Long> format(Output rows) {
        List<Long> ids = new ArrayList<>();
        while (rows.next()) {
            ids.add(rows.getLong("docId"));
        }
        return ids;
    }

    @Override
    public List<Long> empty() {
        // A new mutable list on each call rather than a shared empty one.
        return new ArrayList<>();
    }
}
