package com.dorsatec.index.query;

import com.dorsatec.index.Query;

import java.util.List;
import java.util.Map;

/**
 * Reads the index columns of documents.
 */
public interface DocumentDataSource {

    /**
     * One row of index columns per document matching where, an HQL condition on the document alias "d"; the columns
     * are those of the query, all of them when it names none.
     */
    List<Map<String, Object>> query(Query<?> query, String where);
}
