/*
 * Holds a query result as rows of string cells, plus count, metadata and node fields, all public.
 */
package com.dorsatec.pql;

import com.dorsatec.web.NodeDTO;

import java.util.List;

public class Result<T> {

    public List<List<String>> items;
    public long count;
    public List metadata;
    public List<NodeDTO>      nodes;

    public Result() {
    }

    public Result(List<List<String>> items) {
        this.items = items;
    }
}
