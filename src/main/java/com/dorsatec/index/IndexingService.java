package com.dorsatec.index;

/**
 * The full-text index (Lucene, under index.dir) of the documents' metadata and text.
 */
public interface IndexingService {

    /** Runs a Lucene query string, e.g. "+document:0000000000000000012 +filename:report*". */
    SearchResults search(String luceneQuery);

    /** Runs a query on the index, as its user, from start to limit. */
    SearchResults search(Query<?> query);

    /** Drops the entries of the documents in the folder and its sub-folders, and indexes them again. */
    void deleteDocumentsInNode(int nodeId);
}
