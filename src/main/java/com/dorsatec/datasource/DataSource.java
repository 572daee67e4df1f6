package com.dorsatec.datasource;

import com.dorsatec.utils.ValueResolver;

import java.util.List;
import java.util.Map;

/**
 * A configured source of rows (JDBC, local database, folder or script), built from the entity
 * com.dorsatec.data.DataSource.
 */
public interface DataSource {

    List<Map> query(ValueResolver params);
}
