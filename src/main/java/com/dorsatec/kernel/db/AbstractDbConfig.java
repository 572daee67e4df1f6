package com.dorsatec.kernel.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.sql.DataSource;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * Builds JDBC URLs, plain connections and a HikariCP pool from the settings a subclass supplies.
 */
public abstract class AbstractDbConfig implements DbConfig {

	private HikariDataSource dataSource;

	protected abstract int getPort();

	public boolean isMssql() {
		return "mssql".equals(getType());
	}

	public boolean isPostgresql() {
		return "postgresql".equals(getType());
	}

	/** The JDBC URL of the database, or of the server alone when master is true. */
	protected String getUrl(boolean master) {
		String server = "//" + getHost() + ":" + getPort();
		if (isMssql()) {
			return "jdbc:sqlserver:" + server + (master ? "" : ";databaseName=" + getDb());
		}
		if (isPostgresql()) {
			return "jdbc:postgresql:" + server + "/" + (master ? "postgres" : getDb());
		}
		return "jdbc:mariadb:" + server + "/" + (master ? "" : getDb());
	}

	/** A new connection to the database, outside the pool; the caller closes it. */
	public Connection getConnection() {
		return connect(getUrl(false));
	}

	/** A new connection to the server without a database selected (for CREATE/DROP DATABASE). */
	public Connection getMasterConnection() {
		return connect(getUrl(true));
	}

	private Connection connect(String url) {
		try {
			return DriverManager.getConnection(url, getUser(), getPass());
		} catch (SQLException e) {
			throw new RuntimeException("Cannot connect to " + url, e);
		}
	}

	public synchronized DataSource getDataSource() {
		if (dataSource == null) {
			HikariConfig config = new HikariConfig();
			config.setJdbcUrl(getUrl(false));
			config.setUsername(getUser());
			config.setPassword(getPass());
			config.setMinimumIdle(2);
			config.setMaximumPoolSize(50);
			config.setPoolName("db-" + getDb());
			// as on SQL Server and PostgreSQL: a row another thread committed (a node of NodeFactory) is seen at once
			config.setTransactionIsolation("TRANSACTION_READ_COMMITTED");
			dataSource = new HikariDataSource(config);
		}
		return dataSource;
	}

	/** Discards the pool and its connections; the next getDataSource opens a new one. */
	public synchronized void resetDataSource() {
		if (dataSource != null) {
			dataSource.close();
			dataSource = null;
		}
	}

	public void close() {
		resetDataSource();
	}

	public void open() {
		getDataSource();
	}
}
