package com.dorsatec.index;

import com.dorsatec.pql.Query;

import java.util.Map;
import java.util.stream.Stream;

/**
 * A virtual FROM source of PQL (see VirtualDataSource): it answers a parsed query with rows.
 */
public interface QueryDataSource {

    Stream<Map<String, Object>> query(Query query) throws Exception;
}
