/*
 * Exercises the administrator's endpoints of the shared running program over HTTP: backup and
 * restore, integrity checks, stored tasks and rules, message queues, task control, monitoring, the
 * log reader, the setup wizard, solution packs and licensing. Two sessions are opened once: admin,
 * logged in as Administrator, and user, a new PORTAL account, which proves the refusals. A local
 * HttpServer stands in for outside services such as the SMS gateway and the task and health
 * reporters. It records every request URI in heard and answers with the status held in answer.
 * Settings changed through props() or answer are set back in finally blocks, because every test
 * shares the one program.
 */
package com.dorsatec.admin;

import static com.dorsatec.RunningServer.poll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsatec.Http;
import com.dorsatec.Repository;
import com.dorsatec.RunningServer;
import com.dorsatec.ScriptService;
import com.dorsatec.dao.DbService;
import com.dorsatec.jobs.ScheduledTaskService;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.Task;
import com.dorsatec.kernel.TaskManager;
import com.dorsatec.kernel.TxCallbackReturn;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.di.PropertyMappingService;
import com.dorsatec.kernel.monitoring.Log4jMonitor;
import com.dorsatec.monitoring.HealthServiceImpl;
import com.dorsatec.notification.SmsNotifier;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The administrator's endpoints against the running program, and their refusal to a user who isn't one. */
class AdminTest {
	/**
	 * The clock in milliseconds modulo 100000000 keeps at most eight digits, e.g. 1234567890123
	 * gives adm67890123, so names from one run are unlikely to clash with rows an earlier run
	 * left.
	 */
	static final String U = "adm" + System.currentTimeMillis() % 100000000;
	static Http admin, user;
	static HttpServer listener;
	/**
	 * The listener's thread writes this list while test threads read it, so every access
	 * synchronizes on the list itself.
	 */
	static final List<String> heard = new ArrayList<>();
	/**
	 * It is volatile because the test thread sets the status while the listener's thread reads it
	 * for each answer.
	 */
	static volatile int answer = 200;

	@BeforeAll
	static void start() throws Exception {
		RunningServer.start();
		admin = new Http().login("Administrator", "");
		// The password is Pw- followed by U, and the login at 285 must repeat it exactly.
		ok(admin.post("/dao/create/User", "{\"name\":\"" + U + "\",\"login\":\"" + U + "\",\"password\":\"Pw-" + U
				+ "\",\"userType\":\"PORTAL\",\"email\":\"" + U + "@example.com\"}").statusCode());
		user = new Http().login(U, "Pw-" + U);
		listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		listener.createContext("/", x -> {
			synchronized (heard) {
				heard.add(x.getRequestURI().toString());
			}
			// A length of -1 sends the status with no body, so every path answers at once.
			x.sendResponseHeaders(answer, -1);
			x.close();
		});
		listener.start();
	}

	@AfterAll
	static void stop() {
		sql("UPDATE users SET active = 0 WHERE name = ?", U); // gives its licence credit back
		listener.stop(0);
	}

	@Test
	void nonAdministratorsAreRefused() {
		// Each GET must answer 403 to a logged-in non-administrator, and the path is the assertion
		// message so a failure names the endpoint.
		for (String get : new String[] { "/db/backup", "/messaging/queues", "/monitoring/types",
				"/monitoring/list/memory-used", "/logReader", "/directory/list?node=/tmp" })
			assertEquals(403, user.get(get).statusCode(), get);
		for (String post : new String[] { "/db/restore?file=/tmp/x.sql", "/documentIntegrityCheck?fix=true",
				"/scheduledTask/run/1", "/scheduledRule/run/1", "/messaging/reprocess/x", "/messaging/clear/x",
				"/papertrail/restart" })
			assertEquals(403, user.post(post, "").statusCode(), post);
		assertEquals(403, user.get("/solutions/export").statusCode());
		for (String wizard : new String[] { "/wizard/DatabaseSeed", "/wizard/Properties" }) { // refused in code, to no_access.html
			HttpResponse<String> r = user.post(wizard, "{\"database\":\"x\"}");
			// HttpClient's default redirect policy is NEVER, so the 307 itself and its Location
			// header are what the test sees.
			assertTrue(r.statusCode() == 307 && r.headers().firstValue("Location").get().endsWith("/web/webapps/no_access.html"), wizard);
		}
		// A fresh Http has no session cookie, so the request is anonymous and gets 401 instead of
		// the 403 a logged-in user gets.
		assertEquals(401, new Http().get("/db/backup").statusCode());
	}

	@Test
	void backupDownloadsADumpThatRestoreLoads() throws Exception {
		String dump = admin.get("/db/backup").body();
		assertTrue(dump.contains("CREATE TABLE `users`"), dump.substring(0, 200));
		File file = File.createTempFile("restore", ".sql");
		Files.writeString(file.toPath(), dump);
		// The row is inserted after the dump was taken, so only a restore that really reloads the
		// dump removes it again.
		sql("INSERT INTO auto_number (prefix, padding, nextSeqNum) VALUES (?, 0, 1)", U);
		// The dump's path is URL-encoded because it travels in the query string.
		ok(admin.post("/db/restore?file=" + Http.enc(file.getPath()), "").statusCode());
		assertTrue(sql("SELECT * FROM auto_number WHERE prefix = ?", U).isEmpty());
		// task() returns the newest task of that name, so this checks the restore just run.
		assertEquals("Completed", task("DB Restore").getString("state"));
		assertTrue(admin.get("/db/backup").body().contains("CREATE TABLE"), "the pool works after a restore");
		file.delete();
	}

	@Test
	void scheduledBackupRotatesTheDailyCopies() throws Exception {
		// The three old copies carry early timestamps in their names, so any backup made now sorts
		// after them.
		File dir = Files.createTempDirectory("backups").toFile();
		for (String old : new String[] { "db200001010000_backup.sql", "db200001020000_backup.sql", "db200001030000_backup.sql" })
			Files.writeString(new File(dir, old).toPath(), "old");
		// A plain file, later used as a parent directory, so that creating blocker/sub fails and
		// the second backup must end Failed.
		File blocker = new File(dir, "blocker");
		Files.writeString(blocker.toPath(), "");
		try {
			// With daily rotation at 2, the new backup plus the newest old copy remain, and the
			// two oldest are removed.
			props("db.backup.dir", dir.getPath(), "db.backup.daily.rotation", "2");
			Kernel.get(DbService.class).scheduledBackup();
			// The db2 filter counts only backup-named files and leaves the blocker out.
			String[] left = dir.list((d, n) -> n.startsWith("db2"));
			assertEquals(2, left.length, String.join(",", left));
			// The copy just made is the only survivor whose name doesn't start with db2000.
			File made = new File(dir, List.of(left).stream().filter(n -> !n.startsWith("db2000")).findFirst().get());
			// More than 1000 bytes shows a real dump rather than the three-byte placeholder the
			// old copies hold.
			assertTrue(made.length() > 1000 && new File(dir, "db200001030000_backup.sql").exists());
			assertEquals("Completed", task("DB Backup").getString("state"));

			props("db.backup.dir", new File(blocker, "sub").getPath());
			Kernel.get(DbService.class).scheduledBackup();
			assertEquals("Failed", task("DB Backup").getString("state"));
		} finally {
			// Each key is set to null again whether or not the assertions passed.
			props("db.backup.dir", null, "db.backup.daily.rotation", null);
		}
	}

	@Test
	void integrityCheckFindsAMissingSourceAndFixesIt() {
		long doc = newDocument(U + "check");
		// the source file row gone: the content is only under pdf
		sql("UPDATE document SET contentProfileId = 'PDF' WHERE docId = ?", doc);
		// Renaming the source row to pdf leaves the document without a source entry, which is the
		// case the check must find.
		sql("UPDATE file_path SET path = 'pdf' WHERE docId = ? AND path = 'source'", doc);
		// The offset is taken before the check runs, so log(offset) returns only lines written
		// after it.
		long offset = new JSONObject(admin.get("/logReader").body()).getLong("offset");
		ok(admin.post("/documentIntegrityCheck", "").statusCode());
		// The log line is polled for because it may be written after the request has answered.
		poll(() -> log(offset).contains("Missing source file: " + doc));
		// A run without fix=true only reports, so no source row appears yet.
		assertTrue(sql("SELECT * FROM file_path WHERE docId = ? AND path = 'source'", doc).isEmpty());
		ok(admin.post("/documentIntegrityCheck?fix=true", "").statusCode());
		poll(() -> !sql("SELECT * FROM file_path WHERE docId = ? AND path = 'source'", doc).isEmpty());
		assertTrue(log(offset).contains("Repairing missing source file with pdf: " + doc));
	}

	@Test
	void storedTaskAndRuleRunOnDemand() {
		String folder = U + "task";
		long doc = newDocument(folder);
		// The first server node is used as the task's server, so the task runs on this program.
		Object server = sql("SELECT serverId FROM server_node").get(0).get("serverId");
		// an action of the administrator's own, loaded as the script service loads System/Scripts
		Kernel.get(ScriptService.class).loadClass(U, "@com.dorsatec.action.Action(name='" + U + "', label='Run', menu='Tools',"
				+ " documentBased=false) class " + U + " implements com.dorsatec.action.ActionInterface {"
				+ " @com.dorsatec.action.Param String note\n void execute() { org.slf4j.LoggerFactory.getLogger('admin').info('ran ' + note) } }");
		// In data, the + is form-encoding for a space, so the note arrives as U followed by "
		// now", as the log assertion expects.
		JSONObject task = new JSONObject(admin.post("/dao/create/ScheduledTask", new JSONObject().put("task", U)
				.put("data", "note=" + U + "+now").put("schedule", "0").put("server", server).toString()).body());
		long offset = new JSONObject(admin.get("/logReader").body()).getLong("offset");
		ok(admin.post("/scheduledTask/run/" + task.getInt("scheduledTaskId"), "").statusCode());
		// No poll here: the run endpoint is expected to have logged by the time it answers.
		assertTrue(log(offset).contains("ran " + U + " now"));
		long again = new JSONObject(admin.get("/logReader").body()).getLong("offset");
		TxTemplate.executeInNestedTx(db -> { // as the scheduler runs it: outside any request
			Kernel.get(ScheduledTaskService.class).run(task.getInt("scheduledTaskId"));
			return null;
		});
		// A second offset confines this check to the scheduler's own run, not the earlier request.
		assertTrue(log(again).contains("ran " + U + " now"));

		// The rule's query is the folder newDocument made, so it should match exactly that one
		// document.
		JSONObject rule = new JSONObject(admin.post("/dao/create/ScheduledRule", new JSONObject().put("rule", "addNote")
				.put("properties", new JSONObject().put("note", "note " + U).toString()).put("query", folder)
				.put("description", U).put("schedule", "0").toString()).body());
		ok(admin.post("/scheduledRule/run/" + rule.getInt("scheduledRuleId"), "").statusCode());
		// processed=1 at the end of the task's status means the rule touched one document.
		assertTrue(task("Scheduled Rule: " + U).getString("status").endsWith("processed=1"));
		assertEquals("note " + U, sql("SELECT note FROM document_note WHERE docId = ?", doc).get(0).get("note"));
	}

	@Test
	void aStoredTaskOfNoServerOrOfABadScheduleLeavesTheTasksAfterItScheduled() {
		String action = U + "s";
		Kernel.get(ScriptService.class).loadClass(action, "@com.dorsatec.action.Action(name='" + action + "', label='Run', menu='Tools',"
				+ " documentBased=false) class " + action + " implements com.dorsatec.action.ActionInterface {"
				+ " @com.dorsatec.action.Param String note\n void execute() { org.slf4j.LoggerFactory.getLogger('admin').info('ran ' + note) } }");
		long offset = new JSONObject(admin.get("/logReader").body()).getLong("offset");
		// the first is stored with no server (the admin's "server" name resolves to none), the second with a schedule that is
		// neither seconds nor cron, the third runs here every second
		Object here = sql("SELECT serverId FROM server_node").get(0).get("serverId");
		List<Integer> ids = new ArrayList<>();
		// Each row is a server and a schedule; only the third is runnable, and the poll shows that
		// the two bad ones before it don't stop it from being scheduled.
		for (Object[] task : new Object[][] { { "nosuch", "1" }, { here, "every minute" }, { here, "1" } })
			ids.add(new JSONObject(admin.post("/dao/create/ScheduledTask", new JSONObject().put("task", action)
					.put("data", "note=" + action + "+on+schedule").put("schedule", task[1]).put("server", task[0]).toString()).body()).getInt("scheduledTaskId"));
		try {
			poll(() -> log(offset).contains("ran " + action + " on schedule"));
		} finally {
			// All three tasks are removed even when the poll timed out.
			for (int id : ids)
				ok(admin.post("/dao/remove/ScheduledTask/" + id, "").statusCode());
		}
	}

	@Test
	void failedMessagesAreReprocessedOrCleared() {
		String queue = "SmsHttpNotifierImpl.sendSms";
		// ${to} and ${message} in the URL take the number and the text, so the listener's recorded
		// URI contains the text, which heard() counts.
		props("sms.url", "http://127.0.0.1:" + listener.getAddress().getPort() + "/sms?to=${to}&text=${message}",
				"messaging.retries", "1");
		try {
			// With the listener answering 500, every send fails, and with one retry the message
			// lands in the queue's failed count.
			answer = 500;
			sms(U + "one");
			poll(() -> queue(queue).getInt("failed") == 1);
			answer = 200;
			ok(admin.post("/messaging/reprocess/" + queue, "").statusCode());
			// Two hits: the failed attempt and the successful reprocessed one.
			poll(() -> queue(queue).getInt("failed") == 0 && heard(U + "one") == 2);

			answer = 500;
			sms(U + "two");
			poll(() -> queue(queue).getInt("failed") == 1);
			// Clearing drops the failed message without sending it, so failed and pending both
			// fall to zero.
			ok(admin.post("/messaging/clear/" + queue, "").statusCode());
			assertEquals(0, queue(queue).getInt("failed") + queue(queue).getInt("pending"));
			// Only the single failed attempt reached the listener.
			assertEquals(1, heard(U + "two"));
		} finally {
			// 200 is set back first, so later tests' reporters are not refused.
			answer = 200;
			props("sms.url", null, "messaging.retries", null);
		}
	}

	@Test
	void tasksArePausedResumedAndCancelled() throws Exception {
		TaskManager tasks = Kernel.get(TaskManager.class);
		Task a = tasks.beginTask(U + "a"), b = tasks.beginTask(U + "b");
		assertEquals("Running", task(U + "a").getString("state"));
		ok(admin.post("/tasks/pause/" + a.getId(), "").statusCode());
		// The worker runs on its own thread because status() on a paused task blocks its caller.
		CompletableFuture<Void> worker = CompletableFuture.runAsync(() -> a.status(50, "working"));
		// 700 ms gives an unpaused status() ample time to return, so a still-running worker shows
		// the pause holds it.
		Thread.sleep(700);
		assertFalse(worker.isDone(), "a paused task holds its worker at status()");
		ok(admin.post("/tasks/resume/" + a.getId(), "").statusCode());
		// get() waits for the released worker before its status is read.
		worker.get();
		assertEquals("working", task(U + "a").getString("status"));

		ok(admin.post("/tasks/pauseAll", "").statusCode());
		assertEquals("Paused", task(U + "a").getString("state"));
		assertEquals("Paused", task(U + "b").getString("state"));
		ok(admin.post("/tasks/resumeAll", "").statusCode());
		assertEquals("Running", task(U + "b").getString("state"));

		ok(admin.post("/tasks/cancel/" + b.getId(), "").statusCode());
		assertEquals("Cancelled", task(U + "b").getString("state"));
		// A cancelled task refuses further progress by throwing from status().
		assertThrows(RuntimeException.class, () -> b.status(10, "more"));
		// a is ended so it doesn't stay Running after the test.
		a.success("done");
	}

	@Test
	void pauseAllAndResumeAllLeaveAFinishedTaskAsItEnded() {
		// The task completes before pauseAll, so pausing and resuming must leave its Completed
		// state as it ended.
		Kernel.get(TaskManager.class).beginTask(U + "done").success("done");
		ok(admin.post("/tasks/pauseAll", "").statusCode());
		ok(admin.post("/tasks/resumeAll", "").statusCode());
		assertEquals("Completed", task(U + "done").getString("state"));
	}

	@Test
	void aFinishedTaskIsReportedWithItsDuration() {
		// The path carries U, so only this test's reports are counted among everything the
		// listener hears.
		props("task.reporter.url", "http://127.0.0.1:" + listener.getAddress().getPort() + "/task" + U);
		try {
			ok(admin.post("/documentIntegrityCheck", "").statusCode());
			poll(() -> heard("/task" + U) > 0);
		} finally {
			props("task.reporter.url", null);
		}
		synchronized (heard) {
			// The reported URI must hold a duration parameter that starts with a digit.
			assertTrue(heard.stream().anyMatch(h -> h.startsWith("/task" + U) && h.matches(".*&duration=\\d.*")), heard.toString());
		}
	}

	@Test
	void monitoringAndHealth() {
		assertTrue(new JSONArray(admin.get("/monitoring/types").body()).toList().containsAll(List.of("memory-used", "http-req.count")));
		JSONArray samples = new JSONArray(admin.get("/monitoring/list/memory-used").body());
		// Each sample is a pair of two values.
		assertEquals(2, samples.getJSONArray(0).length());

		String health = admin.get("/health").body();
		assertTrue(health.contains("<td>Database</td><td>GOOD</td>") && health.contains("<td>FTP</td>"), health);
		// A zero request rate would mean HTTP requests aren't counted, although this test has just
		// made several.
		assertFalse(health.contains("requests/hour=0,"), "the requests are timed: " + health);
		// checks= limits the page to the named check, so Database must be absent.
		String disk = admin.get("/health?checks=Working_Space").body();
		assertTrue(disk.contains("Working_Space") && !disk.contains("Database"), disk);
		props("health.password", "pw" + U);
		try {
			// With a health password set, an administrator's session alone is refused without the
			// right password parameter.
			assertEquals(403, admin.get("/health").statusCode());
			assertEquals(403, admin.get("/health?password=wrong").statusCode());
			assertEquals(200, admin.get("/health?password=pw" + U).statusCode());
		} finally {
			props("health.password", null);
		}
		// Once the password is cleared, the page is open again.
		assertEquals(200, admin.get("/health").statusCode());

		props("health.report.url", "http://127.0.0.1:" + listener.getAddress().getPort() + "/report" + U);
		try {
			// report() is called directly instead of waiting for a schedule; exactly one hit on
			// the listener is expected.
			Kernel.get(HealthServiceImpl.class).report();
		} finally {
			props("health.report.url", null);
		}
		assertEquals(1, heard("/report" + U));
		synchronized (heard) {
			assertTrue(heard.stream().anyMatch(h -> h.startsWith("/report" + U) && h.contains("status=")));
		}
	}

	@Test
	void savingASettingLeavesTheLogCountedOnce() {
		ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
		// Counts the root logger's appenders that are Log4jMonitor instances; the cast requires
		// logback to be the bound logger.
		Supplier<Long> monitors = () -> {
			long n = 0;
			for (Iterator<?> i = root.iteratorForAppenders(); i.hasNext();)
				n += i.next() instanceof Log4jMonitor ? 1 : 0;
			return n;
		};
		long before = monitors.get();
		try {
			ok(admin.post("/property/update", "{\"ui." + U + "\":\"x\"}").statusCode());
			// Saving any property must not add a second monitor appender, or each log line would
			// be counted twice.
			assertEquals(before, monitors.get(), "a log line is counted once for the health check");
		} finally {
			props("ui." + U, null);
		}
	}

	@Test
	void logReaderTailsTheServerLog() {
		JSONObject first = new JSONObject(admin.get("/logReader").body());
		ok(admin.post("/clientLogger/" + Http.enc("héllo€" + U), "").statusCode()); // read in the log's own encoding
		poll(() -> log(first.getLong("offset")).contains("héllo€" + U));
		// The first read came before the message was sent, so it must not hold the text yet.
		assertFalse(first.getString("log").contains("héllo€" + U));
	}

	@Test
	void aLogReadFromPastItsEndStartsOver() {
		long end = new JSONObject(admin.get("/logReader").body()).getLong("offset");
		// the offset a viewer kept from before the log was rotated lies past the end of the new, shorter log
		String again = log(end + 1000000);
		// A read past the end returns the log from its start, matching the first 100 characters of
		// a read at offset 0.
		assertTrue(again.startsWith(log(0).substring(0, 100)));
	}

	@Test
	void directoryListBrowsesAFolder() throws Exception {
		File dir = Files.createTempDirectory("browse").toFile();
		// The tree holds a nested folder, a hidden folder and one file, so each filter has
		// something to leave out.
		new File(dir, "sub/deeper").mkdirs();
		new File(dir, ".hidden").mkdirs();
		Files.writeString(new File(dir, "file.txt").toPath(), "x");
		JSONArray dirs = new JSONArray(admin.get("/directory/list?node=" + Http.enc(dir.getPath())).body());
		// By default only folders are listed, and hidden ones are skipped, leaving just sub.
		assertEquals(1, dirs.length());
		assertEquals("sub", dirs.getJSONObject(0).getString("text"));
		// sub holds deeper, so it is not a leaf.
		assertFalse(dirs.getJSONObject(0).getBoolean("leaf"));
		// With fileTypes=all the file joins sub, still without the hidden folder.
		assertEquals(2, new JSONArray(admin.get("/directory/list?fileTypes=all&node=" + Http.enc(dir.getPath())).body()).length());
	}

	@Test
	void setupWizardSeedsADatabaseAndKeepsTheProperties() throws Exception {
		// After setup, the first-run wizard redirects with 307 rather than running.
		assertEquals(307, admin.post("/wizard", "{}").statusCode(), "the first-run setup is refused once the program is set up");
		JSONObject p = new JSONObject(admin.get("/wizard/properties").body());
		// The three values are joined with | so a single assertion compares them all.
		assertEquals("/opt/Data/PT_Repo|/opt/Data/PT_Index|false", p.getString("data_dir") + "|" + p.getString("index_dir") + "|" + p.getString("database"));
		String db = System.getProperty("db.database") + "_wiz";
		try {
			// A hyphen is not accepted in a database name, and the refusal comes back in the body.
			assertTrue(admin.post("/wizard/DatabaseSeed", "{\"database\":\"bad-name\"}").body().contains("Invalid database name: bad-name"));
			ok(admin.post("/wizard/DatabaseSeed", "{\"database\":\"" + db + "\"}").statusCode());
			assertEquals(1, sql("SELECT 1 FROM " + db + ".users WHERE name = 'Administrator'").size());
			// Removing Guest marks the seeded database, so the second seed can be seen to leave
			// the existing schema alone.
			sql("DELETE FROM " + db + ".users WHERE name = 'Guest'");
			ok(admin.post("/wizard/DatabaseSeed", "{\"database\":\"" + db + "\"}").statusCode());
			assertTrue(sql("SELECT 1 FROM " + db + ".users WHERE name = 'Guest'").isEmpty(), "a database with a schema is left as it is");
		} finally {
			sql("DROP DATABASE IF EXISTS " + db);
		}
		File file = new File("server.properties"); // read by every program started here: only a key of our own goes in
		String before = file.isFile() ? Files.readString(file.toPath()) : null;
		try {
			// Nothing can be created under /proc, so the wizard reports the data directory and
			// must not write the properties file.
			assertTrue(admin.post("/wizard/Properties", "{\"data_dir\":\"/proc/no" + U + "\"}").body().contains("Cannot create data.dir"));
			assertEquals(before != null, file.exists());
			// The value " v " is stored trimmed as v, while restore.path is not written to the
			// file.
			ok(admin.post("/wizard/Properties", "{\"wiz" + U + ".key\":\" v \",\"restore.path\":\"/r" + U + "\"}").statusCode());
			String kept = Files.readString(file.toPath());
			assertTrue(kept.contains("wiz" + U + ".key=v") && !kept.contains("/r" + U), kept);
		} finally {
			// The properties file is restored as it was, or deleted if there was none.
			if (before == null)
				file.delete();
			else
				Files.writeString(file.toPath(), before);
		}
	}

	@Test
	void solutionPackHoldsTheChosenParts() throws Exception {
		String wf = "W" + U;
		sql("INSERT INTO workflow (name) VALUES (?)", wf); // behind the trial's check on Workflow.create
		// The form goes into the first node named forms.
		sql("INSERT INTO form (name, formType, nodeId) VALUES (?, 'JS', (SELECT MIN(nodeId) FROM node WHERE name = 'forms'))", "F" + U);
		sql("INSERT INTO list_index (name) VALUES (?)", "L" + U);
		sql("INSERT INTO data_source (name, type, query) VALUES (?, 'LOCAL_DB', 'SELECT 1')", "DS" + U);
		// Documents are created as the system user inside a nested transaction.
		TxTemplate.executeInNestedTx((TxCallbackReturn<Object>) d -> Kernel.get(Repository.class).callAsSystem(s -> {
			s.createDocument("System/workflow", wf + ".xml", in("<workflow version='1'><start id='s" + U + "'/><end id='e" + U
					+ "'/><edge from='s" + U + "' to='e" + U + "'/></workflow>"));
			s.createDocument("System/scripts", U + ".groovy", in("1"));
			s.createDocument("System/forms", U + ".html", in("<form/>"));
			s.createDocument("System/templates", "new" + U + ".txt", in("t"));
			// Only this template gets a second version, which marks it as changed for the export.
			s.createDocument("System/templates", "changed" + U + ".txt", in("t")).content().update("source", in("t2"), "changed");
			return null;
		}));
		Map<String, String> pack = unzip(admin.bytes("/solutions/export").body());
		// Each chosen part arrives as its own zip under PT-SCRIPTS, together with Node.yml.
		for (String name : new String[] { wf + ".zip", U + ".groovy.zip", U + ".html.zip", "changed" + U + ".txt.zip", "Node.yml" })
			assertTrue(pack.containsKey("PT-SCRIPTS/" + name), name + " in " + pack.keySet());
		assertFalse(pack.containsKey("PT-SCRIPTS/new" + U + ".txt.zip"), "an unchanged template is left out");
		// unzip() decodes entries as ISO-8859-1, one character per byte, so encoding back with the
		// same charset recovers the nested zip byte for byte.
		assertTrue(unzip(pack.get("PT-SCRIPTS/" + wf + ".zip").getBytes(StandardCharsets.ISO_8859_1)).containsKey(wf + ".xml"));
		assertTrue(pack.get("PT-SCRIPTS/Form.yml").contains("name: F" + U) && pack.get("PT-SCRIPTS/ListIndex.yml").contains("name: L" + U)
				&& pack.get("PT-SCRIPTS/DataSource.yml").contains("name: DS" + U), pack.toString());
		// nodes go only with workflows; the same session's next export holds none of the last one's parts
		pack = unzip(admin.bytes("/solutions/export?workflows=false&forms=false&templates=false&scripts=false&lists=false").body());
		// Only the data sources remain, because the query string has no flag to exclude them.
		assertEquals("[PT-SCRIPTS/DataSource.yml]", pack.keySet().toString());
	}

	@Test
	void solutionPackBringsItsFormIntoAFreshStart() throws Exception {
		// two more starts of the program, each reseeding a database of its own: one makes the form, the other is empty
		File work = new File(System.getProperty("build.dir", "target"), "starts");
		// A previous run's directories and logs are removed first, so out.log holds only this
		// run's output.
		org.apache.commons.io.FileUtils.deleteDirectory(work);
		int[] port = { RunningServer.freePort(), RunningServer.freePort() };
		Process[] starts = new Process[2];
		try {
			for (int i = 0; i < 2; i++)
				starts[i] = RunningServer.startAnother(new File(work, "s" + i), System.getProperty("db.database") + "_s" + i, true, port[i]);
			Http from = new Http(), to = new Http();
			String a = "http://127.0.0.1:" + port[0], b = "http://127.0.0.1:" + port[1];
			RunningServer.loginTo(from, a);
			RunningServer.loginTo(to, b);
			// An empty PUT under public/node creates the System/Orders folder.
			ok(from.put(a + "/public/node/System/Orders", new byte[0], "text/plain").statusCode());
			// The greedy .* makes the regex keep the digits of the body's last nodeId, and the
			// whole body is replaced by them.
			String node = from.get(a + "/node/info/System/Orders").body().replaceAll(".*\"nodeId\":(\\d+).*", "$1");
			ok(from.post(a + "/dao/create/MetaModelField", "{\"name\":\"Customer\",\"requestedNodeId\":\"" + node + "\"}").statusCode());
			Map<String, String> docs = new HashMap<>();
			for (String file : new String[] { "Order.js", "Order.groovy", "Order.png" }) {
				ok(from.post(a + "/repo/file/System/forms/" + file, "// " + file).statusCode());
				// The docId is cut from the query's JSON answer in the same way, for use as a
				// reference in the form.
				docs.put(file, from.get(a + "/document/query?query=" + Http.enc("System/forms/filename=" + file)).body().replaceAll(".*\"docId\":\"(\\d+)\".*", "$1"));
			}
			// Prefix ORD- with padding 3 makes the first number ORD-001, as asserted below.
			String number = from.post(a + "/dao/create/AutoNumber", "{\"prefix\":\"ORD-\",\"padding\":3}").body().replaceAll(".*\"autoNumberId\":(\\d+).*", "$1");
			ok(from.post(a + "/dao/create/Form", "{\"name\":\"Order\",\"formType\":\"JS\",\"node\":\"System/Orders\",\"template\":\"" + docs.get("Order.js")
					+ "\",\"script\":\"" + docs.get("Order.groovy") + "\",\"image\":\"" + docs.get("Order.png") + "\",\"autoNumber\":\"" + number + "\"}").statusCode());
			// The pack is written under a dot name, then atomically renamed, so the second start
			// never sees a half-written zip.
			File hidden = new File(work, "s1/plugins/.pack.zip"), pack = new File(work, "s1/plugins/pack.zip");
			Files.write(hidden.toPath(), from.bytes(a + "/solutions/export").body());
			Files.move(hidden.toPath(), pack.toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE);
			// The file disappears once the second start has taken the pack in.
			poll(() -> !pack.exists());
			// A fresh Http sends no session, so this shows that the form's public create needs no
			// login.
			HttpResponse<String> made = new Http().post(b + "/jsPublic/create/Order", "{\"Customer\":\"Acme\"}");
			assertEquals(200, made.statusCode(), made.body());
			JSONObject doc = new JSONObject(made.body());
			assertEquals("System/Orders|ORD-001.json", doc.getString("node") + "|" + doc.getString("filename"));
			assertTrue(to.get(b + "/document/file/" + doc.get("docId") + "/ORD-001.json").body().contains("\"Customer\":\"Acme\""));
			// Importing the pack must not add a second copy of the seeded template.
			assertEquals(1, new JSONArray(to.get(b + "/dao/list/Template").body()).length(), "the seeded template, once");
			String log = Files.readString(new File(work, "s1/out.log").toPath());
			assertFalse(log.contains("Failed to import"), log);
		} finally {
			for (Process p : starts)
				if (p != null)
					p.destroy();
		}
	}

	@Test
	void licensingStatusShowsTheTrialToEveryUser() {
		for (Http h : new Http[] { admin, user }) { // served without a login check, as the code has it
			JSONObject status = new JSONObject(h.get("/licensing/status").body());
			assertEquals("Modules: |1", status.getString("edition") + "|" + status.get("maxDocuments"));
			assertEquals("{\"FULL\":{\"licensed\":1,\"users\":1}}", status.getJSONObject("users").toString());
		}
		// The same endpoint answers 500 when the User-Agent is curl's; Http's requests carry
		// Java's own agent.
		assertEquals(500, admin.send(HttpRequest.newBuilder(Http.uri("/licensing/status")).header("User-Agent", "curl/8")).statusCode());
	}

	@Test
	void aTenantsListKeepsOneTenantPrefixWhenSaved() {
		String t = "t" + U;
		ok(admin.post("/dao/create/User", "{\"name\":\"" + t + "\",\"login\":\"" + t + "\",\"password\":\"Pw-" + U
				+ "\",\"userType\":\"PORTAL\",\"tenant\":\"T" + U + "\"}").statusCode());
		try {
			Http tenant = new Http().login(t, "Pw-" + U);
			JSONObject list = new JSONObject(tenant.post("/dao/create/ListIndex", "{\"name\":\"L\"}").body());
			// A tenant user's new list gets the tenant name and " - " put before its own name.
			assertEquals("T" + U + " - L", list.getString("name"));
			String saved = tenant.post("/dao/update/ListIndex/" + list.getInt("listIndexId"), "{\"name\":\"T" + U + " - L\",\"description\":\"d\"}").body();
			// Saving a name that already carries the prefix must not add it twice.
			assertEquals("T" + U + " - L", new JSONObject(saved).getString("name"));
		} finally {
			sql("UPDATE users SET active = 0 WHERE name = ?", t);
		}
	}

	@Test
	void fileStoresKeepTheirDirectoryAndASecondaryIsSaved() {
		// The placeholders are the name, sync, store order and directory; properties is a JSON
		// string inside the JSON, hence the escaped quotes.
		String store = "{\"name\":\"%s\",\"type\":\"file\",\"server\":\"1\",\"sync\":\"%s\",\"storeOrder\":\"%s\",\"properties\":\"{\\\"dir\\\":\\\"/tmp/%s\\\"}\"}";
		JSONObject primary = new JSONObject(admin.post("/dao/create/FileStore", String.format(store, "P" + U, true, 0, "P" + U)).body());
		// properties comes back as an object whose dir is the one sent.
		assertEquals("/tmp/P" + U, primary.getJSONObject("properties").getString("dir"));
		// A second, non-sync store with order 1 must be accepted alongside the primary.
		HttpResponse<String> secondary = admin.post("/dao/create/FileStore", String.format(store, "S" + U, false, 1, "S" + U));
		assertEquals(200, secondary.statusCode(), secondary.body());
	}

	static Map<String, String> unzip(byte[] zip) throws Exception {
		Map<String, String> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// Each entry is decoded as ISO-8859-1, which maps every byte to one character, so
			// binary entries survive as text and can be turned back into bytes.
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
		}
		return entries;
	}

	static ByteArrayInputStream in(String text) {
		// getBytes() uses the platform's default charset; the texts passed here are ASCII.
		return new ByteArrayInputStream(text.getBytes());
	}

	static long newDocument(String folder) {
		// Creates the folder and one a.txt document in it as the system user and returns its
		// docId, which callers use in their SQL.
		return TxTemplate.executeInNestedTx((TxCallbackReturn<Long>) d -> Kernel.get(Repository.class).callAsSystem(s -> {
			s.createNode(folder);
			return s.createDocument(folder, "a.txt", new ByteArrayInputStream("content".getBytes())).getDocId();
		}));
	}

	static void sms(String text) {
		TxTemplate.executeInNestedTx((TxCallbackReturn<Object>) d -> {
			Kernel.get(SmsNotifier.class).notify("821234567", text);
			return null;
		});
	}

	static int heard(String part) {
		synchronized (heard) {
			// Counts the recorded URIs containing part; a message sent twice counts twice.
			return (int) heard.stream().filter(h -> h.contains(part)).count();
		}
	}

	/**
	 * Looks the queue up by name in /messaging/queues and fails the test if it is absent.
	 */
	static JSONObject queue(String name) {
		for (Object q : new JSONObject(admin.get("/messaging/queues").body()).getJSONArray("items"))
			if (((JSONObject) q).getString("name").equals(name))
				return (JSONObject) q;
		throw new AssertionError("no queue " + name);
	}

	/** The newest task of that name. */
	static JSONObject task(String name) {
		JSONArray items = new JSONObject(admin.get("/tasks").body()).getJSONArray("items");
		// The scan runs from the end of the list, so the last matching item wins.
		for (int i = items.length() - 1; i >= 0; i--)
			if (items.getJSONObject(i).getString("name").equals(name))
				return items.getJSONObject(i);
		throw new AssertionError("no task " + name + " in " + items);
	}

	static String log(long offset) {
		// optString gives an empty string when the answer holds no log, so contains() checks
		// simply fail and polls keep waiting.
		return new JSONObject(admin.get("/logReader?offset=" + offset).body()).optString("log");
	}

	static void props(String... pairs) {
		Map<String, String> map = new HashMap<>();
		// Arguments alternate key and value and must come in even number; props("a","1","b",null)
		// gives {a=1, b=null}.
		for (int i = 0; i < pairs.length; i += 2)
			map.put(pairs[i], pairs[i + 1]);
		Kernel.get(PropertyMappingService.class).propertiesChanged(map);
	}

	static List<Map> sql(String sql, Object... params) {
		// Text starting with SELECT is a query; anything else, even DROP, is executed, and its
		// count is returned as one row {n=count}.
		return TxTemplate.executeInNestedTx((TxCallbackReturn<List<Map>>) d -> sql.startsWith("SELECT") ? d.querySql(sql, params)
				: List.of(Map.of("n", d.executeSQL(sql, params))));
	}

	static void ok(int status) {
		// Both 200 and 204 count as success, because some endpoints answer with no body.
		assertTrue(status == 200 || status == 204, "status " + status);
	}
}
