/*
 * Starts the application server and, in a child process, an s3proxy that stores buckets as folders
 * under a temporary directory. It then drives the wizard's BackupToCloud and RestoreFromCloud
 * steps with an endpoint-and-credentials fragment kept in a static field. Each test first posts
 * before its bucket folder exists and expects a refusal, then creates the folder and checks the
 * real outcome. The static state set up in start is shared by both tests, and stop ends the proxy
 * and deletes the folder.
 */
package com.dorsatec.admin;

import static com.dorsatec.RunningServer.poll;
import static com.dorsatec.admin.AdminTest.ok;
import static com.dorsatec.admin.AdminTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsatec.Http;
import com.dorsatec.RunningServer;
import com.dorsatec.dao.DbService;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The setup wizard's S3 branches against a local S3 server: s3proxy on the file system (a bucket is a folder), in a
 * process of its own, on a free port of 127.0.0.1.
 */
class S3WizardTest {
	/**
	 * Milliseconds modulo 100000000 give a suffix of at most eight digits, so bucket names and the
	 * proxy identity differ between runs.
	 */
	static final String U = "s3" + System.currentTimeMillis() % 100000000;
	static Http admin;
	static File buckets;
	static Process s3;
	static String settings;

	@BeforeAll
	static void start() throws Exception {
		RunningServer.start();
		admin = new Http().login("Administrator", "");
		buckets = Files.createTempDirectory("buckets").toFile();
		// The proxy jar is read from the s3proxy folder under build.dir, which defaults to target,
		// and its config and log are written beside it.
		File dir = new File(System.getProperty("build.dir", "target"), "s3proxy"), conf = new File(dir, "s3proxy.conf");
		int port = RunningServer.freePort();
		// The identity and credential are the same id and pw pair that settings sends as access
		// and secret key, so the wizard can sign requests to this proxy. The filesystem provider
		// makes each bucket a subfolder of buckets.
		Files.writeString(conf.toPath(), "s3proxy.endpoint=http://127.0.0.1:" + port + "\ns3proxy.authorization=aws-v2-or-v4\n"
				+ "s3proxy.identity=id" + U + "\ns3proxy.credential=pw" + U + "\njclouds.provider=filesystem\njclouds.filesystem.basedir="
				+ buckets.getAbsolutePath() + "\n");
		s3 = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar",
				new File(dir, "s3proxy.jar").getAbsolutePath(), "--properties", conf.getAbsolutePath()).redirectErrorStream(true)
				.redirectOutput(new File(dir, "s3proxy.log")).start();
		// Waits until the port accepts a TCP connection, so the tests don't reach the proxy before
		// it listens.
		poll(() -> {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		// A JSON fragment without braces, spliced into each test's input object.
		settings = "\"s3.endpoint\":\"http://127.0.0.1:" + port + "\",\"s3.access.key\":\"id" + U + "\",\"s3.secret.key\":\"pw" + U + "\"";
	}

	@AfterAll
	static void stop() throws Exception {
		s3.destroy();
		// Waits for the process to exit before its bucket files are deleted.
		s3.waitFor();
		FileUtils.delete(buckets);
	}

	@Test
	void backupToCloudPutsEachScheduledBackupInTheBucket() throws Exception {
		String bucket = "backups-" + U, input = "{\"db.backup.bucket\":\"" + bucket + "\"," + settings + "}";
		String refused = admin.post("/wizard/BackupToCloud", input).body();
		assertTrue(refused.contains("Cannot write to backup bucket " + bucket), refused);
		new File(buckets, bucket).mkdir();
		try {
			ok(admin.post("/wizard/BackupToCloud", input).statusCode());
			// Runs the scheduled backup directly, so no schedule has to fire, and exactly one file
			// named db, twelve digits, _backup.sql must appear.
			Kernel.get(DbService.class).scheduledBackup();
			File[] put = new File(buckets, bucket).listFiles();
			assertEquals(1, put.length);
			assertTrue(put[0].getName().matches("db\\d{12}_backup\\.sql") && Files.readString(put[0].toPath()).contains("CREATE TABLE `users`"));
		} finally {
			// Removes these keys from the JVM's system properties even when an assertion fails, so
			// this test's settings don't carry into later tests.
			for (String key : new String[] { "db.backup.bucket", "db.backup.schedule", "s3.endpoint", "s3.access.key", "s3.secret.key" })
				System.clearProperty(key);
		}
	}

	@Test
	void restoreFromCloudLoadsTheNewestBackupInTheBucket() throws Exception {
		// The restore target is a separate database, named after the configured one with an _s3
		// suffix.
		String bucket = "restore-" + U, db = System.getProperty("db.database") + "_s3";
		String input = "{\"database\":\"" + db + "\",\"type\":\"S3\",\"restore.bucket\":\"" + bucket + "\"," + settings + "}";
		String refused = admin.post("/wizard/RestoreFromCloud", input).body();
		assertTrue(refused.contains("Cannot read backup bucket " + bucket), refused);
		File dir = new File(buckets, bucket);
		dir.mkdir();
		// A marker row in the live database, keyed by U, lets the restored copy be recognised.
		sql("INSERT INTO auto_number (prefix, padding, nextSeqNum) VALUES (?, 0, 1)", U);
		try {
			// The real dump is named for the year 2099 and a junk file for 2000. The restore can
			// only succeed and contain the marker if it picks the name that sorts newest.
			Files.copy(Kernel.get(DbService.class).backup().toPath(), new File(dir, "db209901010000_backup.sql").toPath());
			Files.writeString(new File(dir, "db200001010000_backup.sql").toPath(), "not a dump");
			ok(admin.post("/wizard/DatabaseSeed", input).statusCode()); // the empty database, as the wizard makes it first
			ok(admin.post("/wizard/RestoreFromCloud", input).statusCode());
			assertEquals(1, sql("SELECT 1 FROM " + db + ".auto_number WHERE prefix = ?", U).size());
		} finally {
			// Drops the restored copy and removes the marker from the live database, whatever the
			// outcome.
			sql("DROP DATABASE IF EXISTS " + db);
			sql("DELETE FROM auto_number WHERE prefix = ?", U);
		}
	}
}
