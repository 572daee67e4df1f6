/*
 * Applies database schema updates at startup, after optionally dropping and recreating the
 * database from seed scripts when reseed.db is true. Upgrade scripts in deploy/scripts/upgrade are
 * sorted by their leading number, and only those above the highest version in db_version run. SQL
 * files run over a DB connection and Groovy files run through a GroovyShell, while the configured
 * DataSource is bound to the current thread. Failures while reading or running a script, reseeding
 * or running SQL become a FatalException. Database settings come from system properties unless a
 * config is passed to the constructor.
 */
package com.dorsatec;

import com.dorsatec.kernel.FatalException;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.AbstractDbConfig;
import com.dorsatec.kernel.db.SystemPropertyDbConfig;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Binder;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.SQLUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.db.DB;
import com.dorsatec.utils.db.mssql.MsSqlDB;

import groovy.lang.GroovyShell;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoStart(priority = -100, role = "papertrail")
public class AutoUpdater
{
	private static final Logger log = LoggerFactory.getLogger(AutoUpdater.class);

	private AbstractDbConfig config;
	/**
	 * A null value counts as false, so reseeding only happens when the property is explicitly
	 * true.
	 */
	@Property("reseed.db")
	private Boolean seed;

	public AutoUpdater()
	{
		config = new SystemPropertyDbConfig();
	}

	public AutoUpdater(AbstractDbConfig config)
	{
		this.config = config;
	}

	@Start
	public void update()
	{
		reseedDatabase();

		DataSource ds = config.getDataSource();
		// Binding before runScripts lets code on this thread, including Groovy scripts, resolve
		// the DataSource through the kernel while scripts run.
		Binder binder = Kernel.bind(DataSource.class).toThreadLocal(ds);

		runScripts();

		binder.unbind();
	}

	private void runScripts()
	{
		File upgradeScripts = FileUtils.getFile(Utils.workingDir(), "deploy", "scripts", "upgrade");
		if (!upgradeScripts.exists()) { return; }

		int version = getCurrentVersion();
		// Master only when replication is enabled and no db.replication.master property is set; it
		// is published as db.master before any script runs.
		boolean isMaster = Utils.prop(false, "db.replication.enable") && Utils.isEmpty(System.getProperty("db.replication.master"));
		System.setProperty("db.master", isMaster ? "true" : "false");

		List<String> scripts = Arrays.asList(upgradeScripts.list());

		// Sorting is numeric, so "10-x.sql" runs after "9-x.sql"; names without a leading number
		// get -1 and sort first, and equal versions keep list order.
		Collections.sort(scripts, new Comparator<String>()
		{
			public int compare(String s, String s1)
			{
				return getVersion(s).compareTo(getVersion(s1));
			}
		});

		for (String scriptName : scripts)
		{
			File script = new File(upgradeScripts, scriptName);

			// ignore OS files.
			if (script.isHidden() || script.getName().startsWith(".")) { continue; }

			// check that the script has a valid version.
			int scriptVersion = getVersion(scriptName);
			// Skips already applied scripts: with current version 12, "12-a.sql" is skipped and
			// "13-a.sql" runs.
			if (scriptVersion <= version) { continue; }
			if (scriptVersion == -1) { continue; }

			// attempt to run associated upgrade script.
			if (script.getName().endsWith(".sql"))
			{
				// Any dash triggers the type check: with type mysql, "14-mysql.sql" runs, while
				// "14-mssql.sql" and "14-add-users.sql" are skipped; "14.sql" runs for every type.
				if (script.getName().contains("-") && !script.getName().endsWith("-" + config.getType() + ".sql")) { continue; }
				runSqlScript(script);
			}
			else if (script.getName().endsWith(".groovy"))
			{
				if (script.getName().contains("-") && !script.getName().endsWith("-" + config.getType() + ".groovy")) { continue; }
				runGroovyScript(script);
			} else {
				log.warn("Unknown upgrade script: {}", script);
			}
		}
	}

	private Integer getVersion(String s)
	{
		// Takes the leading digits, so "015_users.sql" gives 15 and "readme.txt" gives -1; a digit
		// run too long for an int throws NumberFormatException.
		Pattern pattern = Pattern.compile("(\\d+).*");
		Matcher matcher = pattern.matcher(s);
		if (!matcher.matches()) { return -1; }
		return Integer.valueOf(matcher.group(1));
	}

	private void runSqlScript(File script)
	{
		log.info("Running SQL script: {}", script);

		try
		{
			Connection con = getConnection();
			DB db = DB.get(con);
			// On MySQL the session variable stays set for the whole script and is cleared in the
			// finally block even when the script fails.
			if (SQLUtils.isMySql(con)) { db.execute("SET @sync_triggers_disabled = 1;"); }
			try
			{
				db.executeScript(FileUtils.readFileToString(script));
			}
			finally
			{
				try
				{
					if (SQLUtils.isMySql(con)) { db.execute("SET @sync_triggers_disabled = null;"); }
				}
				finally
				{
					// The nested finally closes the DB and the connection even if clearing the
					// variable throws.
					db.close();
					SQLUtils.closeQuietly(con);
				}
			}
		}
		catch (Exception e)
		{
			throw new FatalException(script.getPath(), e);
		}
	}

	private void runGroovyScript(File script)
	{
		log.info("Running Groovy script: {}", script);

		try
		{
			String code = FileUtils.readFileToString(script);
			new GroovyShell().evaluate(code);
		}
		catch (IOException e)
		{
			// Only read errors are wrapped here; exceptions thrown while evaluating the script
			// propagate unchanged.
			throw new FatalException(e);
		}
	}

	private Connection getConnection()
	{
		return config.getConnection();
	}

	private int getCurrentVersion()
	{
		Connection con = null;

		try
		{
			con = getConnection();
			return SQLUtils.firstResult(Number.class, con, "SELECT MAX(version) FROM db_version").intValue();
		}
		finally
		{
			SQLUtils.closeQuietly(con);
		}
	}

	private void reseedDatabase()
	{
		if (seed == null || !seed) { return; }

		log.info("Reseeding database");

		try
		{
			Connection con = config.getMasterConnection();

			try
			{
				// Drop errors are ignored so a database that does not exist yet still gets
				// created.
				SQLUtils.execute(con, "DROP DATABASE " + config.getDb() + "");
			}
			catch (Exception e) {}
			SQLUtils.execute(con, "CREATE DATABASE " + config.getDb() + "");

			// Reads db.type directly, defaulting to mysql, rather than config.getType().
			if ("mssql".equals(Utils.prop("mysql", "db.type")))
			{
				// enables read committed snapshot (row versioning) in mssql.
				SQLUtils.execute(con, "ALTER DATABASE " + config.getDb() + " SET read_committed_snapshot on;");
			}

			// The server-level connection is closed before connecting to the newly created
			// database.
			SQLUtils.closeQuietly(con);

			con = config.getConnection();
			DB db = DB.get(con);
			File dir = FileUtils.getFile(Utils.workingDir(), "deploy", "scripts", "sql", "seed");
			String sql = FileUtils.readFileToString(new File(dir, config.getType() + "-create.sql"));
			// Order matters: commenting out "SET IDENTITY_INSERT" first keeps those lines
			// commented after IDENTITY is blanked; reversed, the pattern would no longer match.
			if (Utils.prop(false, "db.identity.override") && db instanceof MsSqlDB)
			{
				sql = replaceIdentityInsert(sql, db);
				sql = sql.replaceAll("IDENTITY", " ");
			}
			db.executeScript(sql);
			sql = FileUtils.readFileToString(new File(dir, config.getType() + "-seed.sql"));
			// Only common-seed.sql passes through the identity rewrite; the type-specific seed
			// runs as written.
			sql += replaceIdentityInsert(FileUtils.readFileToString(new File(dir, "common-seed.sql")),db);
			db.executeScript(sql);
			db.close();

			// The DataSource is reset so the one fetched in update afterwards points at the
			// recreated database.
			config.resetDataSource();
		}
		catch (Exception e)
		{
			throw new FatalException(e);
		}
	}

	private static String replaceIdentityInsert(String sql, DB db)
	{
		// Outside MSSQL with the override on, the SQL is returned unchanged.
		if (Utils.prop(false, "db.identity.override") && db instanceof MsSqlDB)
		{
			sql = sql.replaceAll("SET IDENTITY_INSERT", "--SET IDENTITY_INSERT");
		}
		return sql;
	}
}
