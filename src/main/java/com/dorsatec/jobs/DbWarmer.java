/*
 * At startup, as an auto-started service, it runs a fixed list of count queries against core
 * tables and discards the results. It skips this when db.auto.warm is false or the database is
 * PostgreSQL. Errors are logged rather than thrown, so startup carries on.
 */
package com.dorsatec.jobs;

import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.SQLUtils;
import com.dorsatec.utils.StopWatch;

import java.sql.Connection;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
@AutoStart(priority=10, role = "papertrail")
public class DbWarmer {

	private static final Logger log = LoggerFactory.getLogger(DbWarmer.class);
	
	/**
	 * Each query counts rows matching a LIKE pattern with a leading wildcard on one column.
	 */
	private static String[] statements = new String[] {
		"SELECT count(*) FROM document WHERE nodeId like '%0%'",
		"SELECT count(*) FROM document WHERE visibilityId like '%0%'",
		"SELECT count(*) FROM document WHERE documentUsers like '%0%'",
		"SELECT count(*) FROM document WHERE currentUsers like '%0%'",
		"SELECT count(*) FROM document WHERE filename like '%0%'",
		"SELECT count(*) FROM document WHERE createdDate like '%0%'",
		"SELECT count(*) FROM document WHERE filename like '%0%'",
		"SELECT count(*) FROM document_summary_index WHERE docId like '%0%'",
		"SELECT count(*) FROM node WHERE nodeId like '%0%'",
		"SELECT count(*) FROM users WHERE userId like '%0%'",
		"SELECT count(*) FROM permission WHERE permissionId like '%0%'",
	};
	
	@Property("db.auto.warm")
	private boolean autoWarm = true;
	
	@In
	private DataSource ds;
	
	@Start
	public void start() {
		if (!autoWarm) {
			return;
		}
		StopWatch timer = new StopWatch();
		Connection con = null;
		try {
			con = ds.getConnection();
			// PostgreSQL connections return before any query runs; the finally block still closes
			// the connection.
			if (SQLUtils.isPostgreSQL(con)) {
				return;
			}
			for (String sql : statements) {
				SQLUtils.query(con, sql);
			}
			log.info("Database warm-up completed in {}", timer);
		} catch (Exception e) {
			log.warn("Error runniing startup", e);
		}
		finally {
			SQLUtils.closeQuietly(con);
		}
	}
	
}
