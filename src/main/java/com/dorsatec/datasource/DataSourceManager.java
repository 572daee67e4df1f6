/*
 * Finds configured data sources by name and runs their queries with resolver or map parameters.
 */
package com.dorsatec.datasource;

import com.dorsatec.utils.ValueResolver;

import java.util.List;
import java.util.Map;

public interface DataSourceManager {

    DataSource get(String name);

    boolean isValid(String name);

    List<Map> query(String name, ValueResolver resolver);

    List<Map> query(String name, Map params);
}
