/*
 * Reads the database settings from system properties via Utils.prop, each getter falling back to
 * its default when the property is unset.
 */
package com.dorsatec.kernel.db;

import com.dorsatec.utils.Utils;

/**
 * Database settings from the system properties db.type (default "mysql"), db.host, db.port, db.database, db.user
 * and db.password.
 */
public class SystemPropertyDbConfig extends AbstractDbConfig {

	public SystemPropertyDbConfig() {
	}

	public String getType() {
		return Utils.prop("mysql", "db.type");
	}

	public String getDb() {
		return Utils.prop("dorsatec", "db.database");
	}

	public String getHost() {
		return Utils.prop("127.0.0.1", "db.host");
	}

	/**
	 * The default follows the type: 1433 for isMssql, 5432 for isPostgresql, else 3306.
	 */
	protected int getPort() {
		return Utils.prop(isMssql() ? 1433 : isPostgresql() ? 5432 : 3306, "db.port");
	}

	/**
	 * The default user is postgres, sa or root, tested in that order.
	 */
	public String getUser() {
		return Utils.prop(isPostgresql() ? "postgres" : isMssql() ? "sa" : "root", "db.user");
	}

	public String getPass() {
		return Utils.prop("", "db.password");
	}
}
