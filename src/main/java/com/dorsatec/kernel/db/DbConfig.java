package com.dorsatec.kernel.db;

/**
 * Where the database is: type ("mysql", "postgresql" or "mssql"), host, database name and credentials, and the
 * connection pool over it.
 */
public interface DbConfig {

	String getType();

	String getDb();

	String getHost();

	String getUser();

	String getPass();

	boolean isMssql();

	boolean isPostgresql();

	/** Closes the connection pool (e.g. while a backup is restored). */
	void close();

	/** Opens the connection pool again after close. */
	void open();
}
