/*
 * Runs a definition's SQL template against an external JDBC pool. The constructor takes the pool
 * from the shared JdbcDataSourceCache, so definitions with the same connection settings share one.
 * query fills the template through an EscapedValueResolver-wrapped resolver. It then either
 * executes a statement and returns an empty list, or runs a query and returns rows as maps.
 */
package com.dorsatec.datasource;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.SQLUtils;
import com.dorsatec.utils.ValueResolver;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcDataSource implements DataSource {

	private final Logger log;
	private final com.dorsatec.data.DataSource source;

	public javax.sql.DataSource ds;

	@In
	private DbManager db;

	public JdbcDataSource(com.dorsatec.data.DataSource source) {
		this.log = LoggerFactory.getLogger("ds." + source.getName());
		this.source = source;
		// The pool is looked up at construction, so even a trial instance built during validation
		// creates or reuses a cached pool.
		this.ds = Kernel.<JdbcDataSourceCache>get(JdbcDataSourceCache.class).get(source.getUrl(), source.getUsername(), source.getPassword());
	}

	@Override
	public List<Map> query(ValueResolver resolver) {
		// Wrapped before interpolation so every value reaching the template passes through
		// EscapedValueResolver.
		resolver = new EscapedValueResolver(db, resolver);

		String sql = ExpressionUtils.interpolate(source.getQuery(), resolver);
		log.trace(sql);
		if (! SQLUtils.isQuery(sql)) {
			int rows = SQLUtils.execute(ds, sql);
			log.debug("{} executed {} rows updated", sql, rows);
			// Callers cannot tell an executed update from a query with zero rows, since both give
			// an empty list.
			return Collections.emptyList();
		}
		List<Map> list = SQLUtils.query(ds, sql);
		log.debug("{} returned {} results", sql, list.size());
		// The guard avoids building a string of the whole result unless trace logging is on.
		if (log.isTraceEnabled()) {
			log.trace(list.toString());
		}
		return list;
	}
}
