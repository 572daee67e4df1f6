package com.dorsatec.index;

/**
 * The id of the first matching document.
 */
public class SingleDocIdOutputFormat implements OutputFormat<Long> {

    @Override
    public Long format(Output rows) {
        return rows.next() ? rows.getLong("docId") : null;
    }

    @Override
    public Long empty() {
        return null;
    }
}
