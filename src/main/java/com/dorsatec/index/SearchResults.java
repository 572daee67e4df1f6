package com.dorsatec.index;

import java.util.List;

/**
 * The hits of an index search: their total number and the ids of the documents returned.
 */
public class SearchResults {

    private final long count;
    private final List<Long> docIds;

    public SearchResults(long count, List<Long> docIds) {
        this.count = count;
        this.docIds = docIds;
    }

    public long getCount() {
        return count;
    }

    public List<Long> getDocIds() {
        return docIds;
    }
}
