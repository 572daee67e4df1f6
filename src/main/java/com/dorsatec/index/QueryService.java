package com.dorsatec.index;

import com.dorsatec.DocumentModel;

import java.util.List;
import java.util.function.Consumer;

/**
 * Parses and runs document queries (PQL) over the index tables.
 */
public interface QueryService {

    /** Parses PQL, or the short form "folder/path[*][/name=value&amp;...]"; invalid PQL throws. */
    <T> Query<T> parse(String pql);

    <T> QueryResults<T> execute(Query<T> query);

    /** The matching documents, one at a time. */
    DocumentStream stream(Query<List<DocumentModel>> query);

    interface DocumentStream {

        /** Gives each document to the action and returns how many there were. */
        int forEach(Consumer<DocumentModel> action);
    }
}
