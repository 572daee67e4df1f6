/*
 * Runs a definition's SQL template against the javax.sql.DataSource injected into this instance
 * rather than an external pool. Resolved values pass through EscapedValueResolver before
 * ExpressionUtils fills the template. Non-queries are executed and give an empty list; queries
 * give their rows as maps.
 */
package com.dorsatec.datasource;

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

public class LocalDbDataSource implements DataSource {

    private final Logger log;
    private final com.dorsatec.data.DataSource source;

    @In
    private javax.sql.DataSource ds;
    @In
    private DbManager db;

    public LocalDbDataSource(com.dorsatec.data.DataSource source) {
        this.source = source;
        this.log = LoggerFactory.getLogger("ds." + source.getName());
    }

    @Override
    public List<Map> query(ValueResolver resolver) {
        resolver = new EscapedValueResolver(db, resolver);

        String sql = ExpressionUtils.interpolate(source.getQuery(), resolver);
        if (!SQLUtils.isQuery(sql)) {
            // The row count is discarded and not logged, unlike the JDBC variant; the caller only
            // gets an empty list.
            SQLUtils.execute(ds, sql);
            return Collections.emptyList();
        }
        List<Map> list = SQLUtils.query(ds, sql);
        log.debug("{} returned {} results", sql, list.size());
        // Logging the full result is skipped unless trace is on, since large results make a long
        // string.
        if (log.isTraceEnabled()) {
            log.trace(list.toString());
        }
        return list;
    }
}
