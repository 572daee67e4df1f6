package com.dorsatec.utils;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC helpers; SQLException is thrown wrapped in a RuntimeException.
 */
public class SQLUtils {
	private static final Logger log = LoggerFactory.getLogger(SQLUtils.class);
	private static final int PAGE = 1000;

	public static void closeQuietly(Connection con) {
		try {
			if (con != null) con.close();
		} catch (Exception e) {
			log.debug("Failed to close connection", e);
		}
	}

	/** Closes a pooled data source (one that is AutoCloseable). */
	public static void close(DataSource ds) {
		if (ds instanceof AutoCloseable) {
			try {
				((AutoCloseable) ds).close();
			} catch (Exception e) {
				log.warn("Failed to close data source", e);
			}
		}
	}

	/** A connection pool for the JDBC url. */
	public static DataSource newDataSource(String url, String user, String pass) {
		HikariConfig config = new HikariConfig();
		config.setJdbcUrl(url);
		config.setUsername(user);
		config.setPassword(pass);
		config.setInitializationFailTimeout(-1);
		return new HikariDataSource(config);
	}

	public static void execute(Connection con, String sql) {
		try (Statement st = con.createStatement()) {
			st.execute(sql);
		} catch (SQLException e) {
			throw new RuntimeException(sql, e);
		}
	}

	/** Runs the statement; returns the update count (-1 for a query). */
	public static int execute(DataSource ds, String sql) {
		try (Connection con = ds.getConnection(); Statement st = con.createStatement()) {
			st.execute(sql);
			return st.getUpdateCount();
		} catch (SQLException e) {
			throw new RuntimeException(sql, e);
		}
	}

	/** Runs the statement with the parameters; returns the update count. */
	public static int executeStatement(DataSource ds, String sql, Object... params) {
		try (Connection con = ds.getConnection(); PreparedStatement st = prepare(con, sql, params)) {
			return st.executeUpdate();
		} catch (SQLException e) {
			throw new RuntimeException(sql, e);
		}
	}

	/** The first column of the first row (null if there is none), as the given type. */
	public static <T> T firstResult(Class<T> type, Connection con, String sql, Object... params) {
		try (PreparedStatement st = prepare(con, sql, params); ResultSet rs = st.executeQuery()) {
			if (!rs.next()) return null;
			Object value = rs.getObject(1);
			return type == String.class && value != null ? type.cast(value.toString()) : type.cast(value);
		} catch (SQLException e) {
			throw new RuntimeException(sql, e);
		}
	}

	public static <T> T firstResult(Class<T> type, DataSource ds, String sql, Object... params) {
		try (Connection con = ds.getConnection()) {
			return firstResult(type, con, sql, params);
		} catch (SQLException e) {
			throw new RuntimeException(sql, e);
		}
	}

	/** The rows, each a map of column label to value in column order. */
	public static List<Map> query(Connection con, String sql, Object... params) {
		try (PreparedStatement st = prepare(con, sql, params); ResultSet rs = st.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			List<Map> rows = new ArrayList<>();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.put(meta.getColumnLabel(i), rs.getObject(i));
				}
				rows.add(row);
			}
			return rows;
		} catch (SQLException e) {
			throw new RuntimeException(sql, e);
		}
	}

	public static List<Map> query(DataSource ds, String sql, Object... params) {
		try (Connection con = ds.getConnection()) {
			return query(con, sql, params);
		} catch (SQLException e) {
			throw new RuntimeException(sql, e);
		}
	}

	/**
	 * Calls the handler once for each row of the table, in idColumn order, reading the given columns (and idColumn) a
	 * page at a time.
	 */
	public static void streamQuery(DataSource ds, String table, String idColumn, Handler<ResultSet> handler, String... columns) {
		List<String> cols = new ArrayList<>(Arrays.asList(columns));
		if (!cols.contains(idColumn)) cols.add(idColumn);
		String select = "SELECT " + StringUtils.join(cols, ", ") + " FROM " + table;
		Object last = null;
		int count;
		do {
			count = 0;
			String sql = select + (last == null ? "" : " WHERE " + idColumn + " > ?") + " ORDER BY " + idColumn;
			try (Connection con = ds.getConnection();
					PreparedStatement st = last == null ? prepare(con, sql) : prepare(con, sql, last)) {
				st.setMaxRows(PAGE);
				try (ResultSet rs = st.executeQuery()) {
					while (rs.next()) {
						count++;
						handler.handle(rs);
						last = rs.getObject(idColumn);
					}
				}
			} catch (Exception e) {
				throw Utils.wrapIfNecessary(e);
			}
		} while (count == PAGE);
	}

	/** True when the SQL, past leading comments, is a SELECT or a WITH query. */
	public static boolean isQuery(String sql) {
		String s = sql.trim();
		while (s.startsWith("--") || s.startsWith("/*")) {
			boolean line = s.startsWith("--");
			int end = line ? s.indexOf('\n') : s.indexOf("*/");
			if (end < 0) {
				return false;
			}
			s = s.substring(end + (line ? 1 : 2)).trim();
		}
		s = s.toLowerCase();
		return s.startsWith("select") || s.startsWith("with");
	}

	public static boolean isMySql(Connection con) {
		String product = product(con);
		return product.contains("mysql") || product.contains("mariadb");
	}

	public static boolean isPostgreSQL(Connection con) {
		return product(con).contains("postgresql");
	}

	private static String product(Connection con) {
		try {
			return con.getMetaData().getDatabaseProductName().toLowerCase();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/** The statement with the parameters set in order; a java.util.Date goes in as a Timestamp. */
	public static PreparedStatement prepare(Connection con, String sql, Object... params) throws SQLException {
		PreparedStatement st = con.prepareStatement(sql);
		for (int i = 0; params != null && i < params.length; i++) {
			Object value = params[i];
			if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
				value = new Timestamp(((java.util.Date) value).getTime());
			}
			st.setObject(i + 1, value);
		}
		return st;
	}
}
