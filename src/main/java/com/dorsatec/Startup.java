/*
 * Starts the kernel-managed application and prepares a database, ports and directories for
 * integration tests. main optionally mirrors stdout to a file and starts the Kernel, which calls
 * start() on this singleton through @Start. forTesting runs a fixed order: load properties,
 * createDatabase, seedDatabase, testPorts, recreate the directories, set system properties, then
 * start the Kernel and run RegisterServer, so each step sees the properties the earlier ones
 * wrote. The admin POST restart path hands off to _restart.
 */
package com.dorsatec;

import com.dorsatec.jobs.RegisterServer;
import com.dorsatec.kernel.FatalException;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.AbstractDbConfig;
import com.dorsatec.kernel.db.SystemPropertyDbConfig;
import com.dorsatec.kernel.di.PropertyLoaderService;
import com.dorsatec.kernel.monitoring.Monitoring;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Binder;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.ExecutorUtils;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.SQLUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.ValidationUtils;
import com.dorsatec.utils.db.DB;
import com.dorsatec.utils.io.IO;
import com.dorsatec.utils.io.PortFinder;
import com.dorsatec.utils.io.TeePrintStream;
import com.dorsatec.web.AdminService;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;

import javax.sql.DataSource;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoStart(priority = 1, role = "papertrail")
@Path("papertrail")
@AdminService
public class Startup {
	private static final Logger log = LoggerFactory.getLogger(Startup.class);

	/**
	 * Returns at once; a pooled task waits two seconds, so the restart begins after the caller has
	 * had time to return, then runs the platform's service restart command. An IOException from
	 * exec is rethrown unchecked inside that task, so the caller never sees it.
	 */
	public static void _restart() {
		ExecutorUtils.execute(new Runnable() {
			public void run() {
				Utils.sleep(2000);
				log.info("Restarting PaperTrail");
				if (Utils.isWindows())
					try {
						// On Windows, cmd chains stop and start with '&', so start runs even when
						// stop reports an error.
						Runtime.getRuntime().exec(new String[] { "cmd", "/c", "net", "stop", "papertrail", "&", "net",
								"start", "papertrail" });
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				else
					try {
						Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c",
								"nohup /etc/init.d/papertrail restart > /opt/Papertrail/logs/restart.log" });
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
			}
		});
	}

	public static void main(String[] args) {
		// system.io.redirect defaults to false; when set, stdout is mirrored to logs/stdout.log
		// before the Kernel starts, so startup output is captured.
		if (Utils.prop(false, "system.io.redirect"))
			TeePrintStream.mirrorSystemOut(new File("logs", "stdout.log"));
		Kernel.instance().start();
		System.out.println(Utils.systemEnvironment());
	}

	/**
	 * Builds one script from <type>-create.sql, <type>-seed.sql and common-seed.sql (type
	 * postgresql reads postgresql-create.sql first). An import.db file replaces the script, with a
	 * zip contributing its first entry, and is followed by AutoUpdater; otherwise the script runs
	 * only when seed.db, default true, holds. Any failure becomes a FatalException, and both
	 * connections are closed in every case.
	 */
	public static void seedDatabase(Class clazz) {
		Connection master = null;
		Connection con = null;
		try {
			SystemPropertyDbConfig config = new SystemPropertyDbConfig();

			File dir = FileUtils.getFile(new File(Utils.workingDir()).getParent(), "Data", "script", "seed");
			String seed = FileUtils.readFileToString(new File(dir, config.getType() + "-create.sql"));
			ValidationUtils.notNull(seed, "Seed files not found for: " + config.getType());
			seed += FileUtils.readFileToString(new File(dir, config.getType() + "-seed.sql"));
			seed += FileUtils.readFileToString(new File(dir, "common-seed.sql"));

			master = config.getMasterConnection();
			con = config.getConnection();

			if (!Utils.isEmpty(System.getProperty("import.db"))) {
				String importDb = System.getProperty("import.db");
				File f = new File(Utils.workingDir() + File.separator + importDb);
				if (f.getName().endsWith("zip"))
					seed = ((FileObject) FileUtils.unzip(FileUtils.open(f)).get(0)).getString();
				else
					seed = FileUtils.readFileToString(f);

				DB.executeScript(con, seed);

				// The config's DataSource is bound to this thread only while AutoUpdater runs,
				// then unbound.
				Binder binder = Kernel.bind(DataSource.class).toThreadLocal(config.getDataSource());
				AutoUpdater updater = new AutoUpdater(config);
				updater.update();
				binder.unbind();
			} else if (Utils.prop(true, "seed.db")) {
				DB.executeScript(con, seed);
			}

			if (Utils.prop(true, "test.data") && clazz != null) {
				SQLUtils.closeQuietly(con);
				con = config.getConnection();
				String testData = Utils.resourceAsString(clazz, "test-data-" + config.getType() + ".sql");
				// With no test-data-<type>.sql resource beside clazz, the file is read from
				// src/com/dorsatec/integ under the working directory.
				if (Is.empty(testData)) {
					File f = new File(Utils.workingDir()).getAbsoluteFile();
					f = new File(f, "src/com/dorsatec/integ/test-data-" + config.getType() + ".sql");
					System.out.println(f);
					testData = IO.read(f);
				}
				DB.executeScript(con, testData);
			}
		} catch (Throwable e) {
			throw new FatalException("Failed to seed database", e);
		} finally {
			SQLUtils.closeQuietly(master);
			SQLUtils.closeQuietly(con);
		}
	}

	/**
	 * Rests only on the working directory path containing "Integration", compared
	 * case-sensitively.
	 */
	public static boolean isIntegrationTest() {
		return Utils.workingDir().contains("Integration");
	}

	public void forTesting(Class clazz) {
		PropertyLoaderService.load();
		if (!isIntegrationTest()) {
			throw new ValidationException("Full Integration Tests can only be run using ant");
		}
		// startup=false returns after the property load, leaving the database, directories and
		// Kernel untouched.
		if (!Utils.prop(true, "startup"))
			return;

		createDatabase();
		seedDatabase(clazz);
		testPorts();

		String indexDir = new File("index-dir").getPath();
		String dataDir = new File("data-dir").getPath();

		for (String directory : new String[] { indexDir, dataDir }) {
			File file = new File(directory);
			if (file.exists()) {
				FileUtils.cleanDirectory(file);
				FileUtils.deleteQuietly(file);
			}
			file.mkdirs();
		}

		// These must be set before the Kernel starts below so the started services pick them up.
		System.setProperty("import.min.interval", "1");
		System.setProperty("import.start.delay", "0");
		System.setProperty("startup.delay", "0");
		System.setProperty("index.dir", indexDir);
		System.setProperty("data.dir", dataDir);
		System.setProperty("index.commit.interval", "1");
		System.setProperty("index.refresh.interval", "1");

		System.setProperty("disabled.actions", "live_help");
		System.setProperty("http.request.timeout", "30000");

		System.setProperty("smtp.server.enable", "true");

		Kernel.instance().start();
		new RegisterServer().run();
	}

	/**
	 * PortFinder.find picks a port within each range, for example 3025 to 4000 for SMTP; smtp.port
	 * copies the server port so clients reach the embedded server.
	 */
	public void testPorts() {
		System.setProperty("smtp.server.port", PortFinder.find(3025, 4000) + "");
		System.setProperty("smtp.port", System.getProperty("smtp.server.port"));
		System.setProperty("ftp.port", PortFinder.find(2221, 4000) + "");
		System.setProperty("http.port", PortFinder.find(8081, 8200) + "");
		System.setProperty("imap.port", PortFinder.find(3100, 4000) + "");
		System.setProperty("pop.port", PortFinder.find(3200, 4000) + "");
	}

	/**
	 * Does nothing when seed.db is false. A reachable database is dropped, and a drop failure is
	 * only printed. An unreachable one is then created, and errors from that are ignored.
	 */
	public void createDatabase() {
		if (!Utils.prop(true, "seed.db"))
			return;

		SystemPropertyDbConfig config = new SystemPropertyDbConfig();
		Connection con = config.getMasterConnection();

		if (testDB(config)) {
			try {
				// PostgreSQL drops through a connection to the target database itself; other types
				// use the master connection.
				if (config.getType().equals("postgresql")) {
					Connection _con = config.getConnection();
					DB.get(_con).drop(config.getDb());
					SQLUtils.closeQuietly(_con);
				} else {
					DB.get(con).drop(config.getDb());
				}
			} catch (Exception ignore) {
				System.out.println("Failed to drop database" + ignore.getMessage());
			}
		}
		if (!testDB(config)) {
			try {
				SQLUtils.execute(con, "CREATE DATABASE " + config.getDb() + "");
			} catch (Exception e) {
				// failures are ignored
			}
		}

		SQLUtils.closeQuietly(con);
		con = config.getMasterConnection();
		// The type comes from db.type with default mysql rather than from config, so this runs
		// only when db.type is explicitly mssql.
		if ("mssql".equals(Utils.prop("mysql", "db.type"))) {
			SQLUtils.execute(con, "ALTER DATABASE " + config.getDb() + " SET read_committed_snapshot on;");
		}
		SQLUtils.closeQuietly(con);
	}

	/**
	 * True only when a connection opens and SELECT 1 runs; any exception counts as unreachable.
	 */
	public boolean testDB(AbstractDbConfig config) {
		Connection con = null;
		try {
			con = config.getConnection();
			SQLUtils.query(con, "SELECT 1");
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			SQLUtils.closeQuietly(con);
		}
	}

	/**
	 * Kernel.get creates RegisterServer at startup, and the version is published as the
	 * papertrail.version system property.
	 */
	@Start
	public void start() {
		Version.print();
		Monitoring.getCounter("documents-created");
		Monitoring.getCounter("documents-updated");// initialize

		Kernel.get(RegisterServer.class);
		System.setProperty("papertrail.version", Version.version);
	}

	@POST
	@Path("restart")
	public void restart() {
		_restart();
	}
}
