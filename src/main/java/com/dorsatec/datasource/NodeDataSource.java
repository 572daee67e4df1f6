/*
 * Runs a definition's stored query through the current Session rather than through SQL, returning
 * each result as a map. String variables are escaped before being interpolated into the query
 * text, matching the SQL-backed sources.
 */
package com.dorsatec.datasource;

import com.dorsatec.Session;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.ValueResolver;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeDataSource implements DataSource {

    private final Logger log;
    private com.dorsatec.data.DataSource source;

    @In
    private DbManager db;

    public NodeDataSource(com.dorsatec.data.DataSource source) {
        this.source = source;
        this.log = LoggerFactory.getLogger("ds." + source.getName());
    }

    @Override
    public List<Map> query(ValueResolver resolver) {
        resolver = new EscapedValueResolver(db, resolver);

        String query = ExpressionUtils.interpolate(source.getQuery(), resolver);
        // The Session is looked up on each call rather than held, so every query uses whichever
        // session the Kernel returns at that moment.
        Session session = Kernel.get(Session.class);
        // There is no select/update split here, unlike the SQL sources; every query is expected to
        // return a list of results.
        List<Map> results = session.query(query, Map.class);
        log.debug("{} returned {} results", query, results.size());
        return results;
    }
}
