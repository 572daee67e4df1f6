/*
 * The kinds of data source, stored by name in DataSource's type column.
 */
package com.dorsatec.data;

public enum DataSourceType {
    LOCAL_DB, JDBC, NODE, SCRIPTED
}
