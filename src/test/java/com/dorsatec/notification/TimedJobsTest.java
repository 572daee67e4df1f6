/*
 * Runs the program's scheduled jobs on demand and checks their effects. The jobs covered are timed
 * events, out-of-office, diarized allocations, route timeouts, file cleanup, API session expiry,
 * monitoring, weekly queue aggregation, tenant reports and the license document threshold. Most
 * tests set a job's interval property to 1, add a second instance with Kernel.extend, wait until
 * its effect shows in the database, mailbox or file system, then destroy it. Where a second
 * instance would disturb shared state, the program's own instance is called instead. Data comes
 * from sys, the /dao HTTP endpoints or SQL through RunningServer, with RUN in every name.
 */
package com.dorsatec.notification;

import static com.dorsatec.notification.EmailNotifierTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dorsatec.AllocationOptions;
import com.dorsatec.allocation.QueueService;
import com.dorsatec.DocumentModel;
import com.dorsatec.Http;
import com.dorsatec.RunningServer;
import com.dorsatec.data.TimedEvent;
import com.dorsatec.data.document.DocumentAllocation;
import com.dorsatec.data.document.DocumentStatus;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.party.Route;
import com.dorsatec.data.party.RoutePosition;
import com.dorsatec.data.party.User;
import com.dorsatec.jobs.FileCleanup;
import com.dorsatec.jobs.OutOfOfficeJob;
import com.dorsatec.jobs.TimedEventService;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.license.LicenseServiceImpl;
import com.dorsatec.monitoring.MonitoringServiceImpl;
import com.dorsatec.notification.jobs.DiarizeNotifier;
import com.dorsatec.notification.jobs.ForwardTimeoutNotifier;
import com.dorsatec.data.party.Tenant;
import com.dorsatec.party.PartyResource;
import com.dorsatec.party.TenantService;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.idl.Data;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.mail.internet.MimeMessage;

import org.joda.time.DateTimeUtils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The timed jobs, each run from its @Schedule with a short interval, and the monitoring resource. */
class TimedJobsTest {
	@BeforeAll
	static void start() {
		RunningServer.start();
	}

	@Test
	void storedReminderFiresFromTheTimedEventSchedule() throws Exception {
		long d = doc("System/Sent Emails", "remind-" + RUN + ".txt", "x");
		// The event data names the recipient, the subject and the document. The mail's subject and
		// body are expected to be built from them.
		Data data = Data.load(("{\"to\":\"remind-" + RUN + "@example.com\",\"subject\":\"" + RUN + "\",\"docId\":" + d + "}").getBytes());
		sys(s -> {
			// Dated a second in the past, so the first run of the job already finds it due.
			Kernel.get(TimedEventService.class).addEvent(new Date(System.currentTimeMillis() - 1000), ReminderEventHandler.class, data);
			return null;
		});
		// a second instance of the job, scheduled every second for the try
		System.setProperty("timed.event.service.run.interval", "1");
		TimedEventService job = new TimedEventService();
		Kernel.extend(job);
		try {
			MimeMessage m = received("remind-" + RUN + "@example.com");
			assertEquals("Reminder: " + RUN, m.getSubject());
			assertTrue(raw(m).contains("" + d), raw(m));
			// A handled event is expected to be deleted, so no TimedEvent row holding RUN may
			// remain.
			waitFor("the event to be removed", () -> sys(s -> Kernel.get(DbManager.class).query(TimedEvent.class, "FROM TimedEvent").stream()
					.noneMatch(e -> e.getData().contains(RUN))));
		} finally {
			Kernel.destroy(job);
			System.clearProperty("timed.event.service.run.interval");
		}
	}

	/** Runs a second instance of the job, scheduled every second for the try, until done holds. */
	static void scheduled(String interval, Object job, BooleanSupplier done) throws InterruptedException {
		// The property is set before extend and cleared only after destroy, so the new instance
		// runs every second for the whole wait.
		System.setProperty(interval, "1");
		Kernel.extend(job);
		try {
			waitFor(job.getClass().getSimpleName(), done);
		} finally {
			Kernel.destroy(job);
			System.clearProperty(interval);
		}
	}

	static User admin() {
		// Loads the Administrator afresh in a new transaction on each call, so polls see what the
		// jobs have committed.
		return sys(s -> Kernel.get(DbManager.class).resolve(User.class, "Administrator"));
	}

	@Test
	void outOfOfficeStartsFromItsTimedEventAndEndsOnceExpired() throws Exception {
		DbManager db = Kernel.get(DbManager.class);
		sys(s -> {
			User u = db.resolve(User.class, "Administrator");
			// Out of office until five seconds from now. The timed event starts it, then
			// OutOfOfficeJob ends it once that moment has passed.
			u.getProperties().put("out_of_office_until", DateUtils.getDateTimeFull(new Date(System.currentTimeMillis() + 5000)));
			u.getProperties().put("out_of_office_reason", "away " + RUN);
			db.update(u);
			Kernel.get(TimedEventService.class).addEvent(new Date(System.currentTimeMillis() - 1000), OutOfOfficeJob.FutureOutOfOffice.class,
					Data.load(("{\"userId\":" + u.getUserId() + "}").getBytes()));
			return null;
		});
		scheduled("timed.event.service.run.interval", new TimedEventService(), () -> admin().getOutOfOffice() != null);
		assertEquals("away " + RUN, admin().getProperties().get("out_of_office_reason"));
		scheduled("out.of.office.job", new OutOfOfficeJob(), () -> admin().getOutOfOffice() == null);
		assertFalse(admin().getProperties().containsKey("out_of_office_reason"));
	}

	@Test
	void aFailingTimedEventKeepsNoneOfItsWork() throws Exception {
		// Guest may not be updated: its out-of-office fails after marking it; the event of no user after it ends the run
		Http http = new Http().login("Administrator", "");
		DbManager db = Kernel.get(DbManager.class);
		int guest = sys(s -> {
			User g = db.resolve(User.class, "Guest");
			// Ending in 2099, this would leave Guest marked out of office if the failed event's
			// work were kept.
			g.getProperties().put("out_of_office_until", "2099-01-01 10:00:00");
			db.update(g);
			return g.getUserId();
		});
		// Two events: one for Guest, and one whose userId is a JSON string naming no user. The
		// triple escapes put quotes inside the data string inside the request JSON.
		for (String user : new String[] { "" + guest, "\\\"none" + RUN + "\\\"" })
			http.post("/dao/create/TimedEvent", "{\"date\":\"2020-01-01\",\"handlerClass\":\"" + OutOfOfficeJob.FutureOutOfOffice.class.getName()
					+ "\",\"data\":\"{\\\"userId\\\":" + user + "}\"}");
		// The run is taken as finished once the row of the no-user event is gone.
		scheduled("timed.event.service.run.interval", new TimedEventService(), () -> RunningServer.one("SELECT 1 FROM timed_event WHERE data LIKE ?", "%none" + RUN + "%") == null);
		// Removes the Guest event row, matched by its exact data string.
		RunningServer.sql("DELETE FROM timed_event WHERE data = ?", "{\"userId\":" + guest + "}");
		// A null outOfOffice shows the mark made before the failure was rolled back.
		assertNull(RunningServer.one("SELECT outOfOffice FROM users WHERE userId = ?", guest));
	}

	@Test
	void diarizedAllocationIsActivatedOnceItsStartDatePasses() throws Exception {
		long d = sys(s -> {
			DocumentModel m = s.createDocument("System/Sent Emails", "diary-" + RUN + ".txt", new ByteArrayInputStream("x".getBytes()));
			AllocationOptions o = new AllocationOptions();
			// A start in the past makes the new allocation Diarized. The next DiarizeNotifier run
			// should make it Current.
			o.setStart(new Date(System.currentTimeMillis() - 1000));
			m.parties().add(admin(), o);
			m.save();
			return m.getDocId();
		});
		assertEquals(DocumentStatus.Diarized, sys(s -> s.getDocument(d).getDoc().getStatus()));
		scheduled("scheduled.notification.interval", new DiarizeNotifier(), () -> sys(s -> s.getDocument(d).getDoc().getStatus()) == DocumentStatus.Current);
	}

	@Test
	void expiredForwardsTakeEachTimeoutAction() throws Exception {
		Http http = new Http().login("Administrator", "");
		String x = "ft" + RUN, f = "System/" + x;
		http.put("/public/node/" + f, new byte[0], "text/plain");
		http.post("/dao/create/User", "{\"name\":\"" + x + "\",\"login\":\"" + x + "\",\"userType\":\"SHARE\",\"email\":\"" + x + "@example.com\"}");
		DbManager db = Kernel.get(DbManager.class);
		http.post("/dao/create/PermissionMapping", "{\"objectName\":\"node\",\"objectId\":\"" + sys(s -> db.resolve(Node.class, f).getNodeId())
				+ "\",\"user\":\"" + x + "\",\"permission\":\"READ\"}");
		String old = sys(s -> db.resolve(User.class, "Administrator").getEmail());
		NotificationServiceTest.setAdminEmail("timeout-" + RUN + "@example.com");
		// a route of X's positions: 1 escalates to the next (2, Administrator's), 3 to Administrator with a mail, 4 back, 5 to its first
		RoutePosition[] pos = sys(s -> {
			Route r = new Route();
			r.setName("r" + RUN);
			db.insert(r);
			// Slot 0 stays empty so each index matches route positions 1 to 5. Position 2 routes
			// to Administrator, all others to user x.
			RoutePosition[] p = new RoutePosition[6];
			for (int i = 1; i < p.length; i++) {
				p[i] = new RoutePosition();
				p[i].setRoute(r);
				p[i].setRoutePosition(i);
				p[i].setRouteToUser(db.resolve(User.class, i == 2 ? "Administrator" : x));
			}
			p[1].setEscalateNext(true);
			p[3].setEscalateToUser(db.resolve(User.class, "Administrator"));
			p[3].setSendNotification(true);
			p[4].setEscalatePrev(true);
			p[5].setEscalateFirst(true);
			for (int i = 1; i < p.length; i++)
				db.insert(p[i]);
			return p;
		});
		// One document per action, each allocated to x with an expiry already passed.
		String[] actions = { "notification", "returnToSender", "next", "escalateTo", "prev", "first", "nosuch", "read" };
		long[] docs = new long[actions.length];
		try {
			for (int i = 0; i < actions.length; i++) {
				int n = i;
				docs[i] = sys(s -> {
					DocumentModel m = s.createDocument(f, actions[n] + RUN + ".txt", new ByteArrayInputStream("x".getBytes()));
					User u = db.resolve(User.class, x), a = db.resolve(User.class, "Administrator");
					m.parties().add(u);
					DocumentAllocation al = m.parties().getAllocationForUser(u);
					al.setCreatedBy(a);
					al.setRouteCreatedBy(a);
					al.setExpireDate(new Date(System.currentTimeMillis() - 1000));
					// n 0 and 1 use notification and returnToSender directly. n 7 uses
					// notification on an allocation already read. n 2 to 6 get nosuch, so only
					// their route position can move them.
					al.setExpireAction(n < 2 || n == 7 ? actions[n == 7 ? 0 : n] : "nosuch");
					al.setRead(n == 7);
					if (n >= 2 && n <= 5)
						al.setRoutePosition(pos[n == 2 ? 1 : n]);
					m.save();
					return m.getDocId();
				});
			}
			// Arrays.toString gives, for example, [12, 13]; removing brackets and spaces leaves
			// 12,13 for the IN list.
			String in = java.util.Arrays.toString(docs).replaceAll("[\\[\\] ]", "");
			// Done when just one of the eight allocations still has an expiry date.
			scheduled("scheduled.notification.interval", new ForwardTimeoutNotifier(), () -> sys(s -> db.querySql(
					"SELECT docId FROM document_allocation WHERE expireDate IS NOT NULL AND docId IN (" + in + ")")).size() == 1);
			// Expected current holder for each action in order: notification, nosuch and read stay
			// with x; all others move to Administrator.
			String[] holders = { x, "Administrator", "Administrator", "Administrator", "Administrator", "Administrator", x, x };
			String[] audits = { null, "Returned to Administrator unread", "Automatically advanced route due to timeout",
					"Escalated to Administrator due to route timeout", "Returned to Administrator due to route timeout",
					"Returned to Administrator due to route timeout", null, null };
			for (int i = 0; i < docs.length; i++) {
				long d = docs[i];
				assertEquals(holders[i], sys(s -> s.getDocument(d).getDoc().getCurrentUsers()), actions[i]);
				String audit = audits[i];
				if (audit != null)
					assertTrue((boolean) sys(s -> s.getDocument(d).audits().getAll().stream().anyMatch(a -> a.getAudit().equals(audit))), actions[i]);
			}
			// These three actions are expected to mail "Not read in time" with the document's
			// name. The mail goes out later, hence the wait.
			for (String a : new String[] { "notification", "returnToSender", "escalateTo" })
				waitFor("timeout mail of " + a, () -> java.util.Arrays.stream(RunningServer.mail.getReceivedMessages()).anyMatch(m -> {
					try {
						// A message whose subject cannot be read counts as no match.
						return m.getSubject().equals("Not read in time: " + a + RUN + ".txt");
					} catch (Exception e) {
						return false;
					}
				}));
		} finally {
			NotificationServiceTest.setAdminEmail(old);
		}
	}

	@Test
	void aRouteMadeThroughDaoTakesAnUploadStepByStepPastARemovedStep() throws Exception {
		Http http = new Http().login("Administrator", "");
		String x = "rt" + RUN, y = "ry" + RUN, g = "rg" + RUN, r = "rr" + RUN, f = "System/" + x;
		http.put("/public/node/" + f, new byte[0], "text/plain");
		for (String u : new String[] { x, y })
			http.post("/dao/create/User", "{\"name\":\"" + u + "\",\"login\":\"" + u + "\",\"userType\":\"SHARE\",\"email\":\"" + u + "@example.com\"}");
		http.post("/dao/create/Group", "{\"name\":\"" + g + "\"}");
		http.post("/dao/create/UserGroup", "{\"user\":\"" + y + "\",\"group\":\"" + g + "\"}");
		Object node = RunningServer.one("SELECT nodeId FROM node WHERE name = ?", x);
		for (String party : new String[] { "\"user\":\"" + x, "\"group\":\"" + g })
			http.post("/dao/create/PermissionMapping", "{\"objectName\":\"node\",\"objectId\":\"" + node + "\"," + party + "\",\"permission\":\"READ\"}");
		// three steps, the middle one removed: 1 to X, timing out after 2s to the next, 3 to the group
		http.post("/dao/create/Route", "{\"name\":\"" + r + "\"}");
		String[] steps = { "\"routeToUser\":\"" + x + "\",\"escalateNext\":\"true\",\"timeout\":\"2s\"", "\"routeToUser\":\"" + y + "\"",
				"\"routeToGroup\":\"" + g + "\"" }, ids = new String[3];
		for (int i = 0; i < 3; i++)
			ids[i] = http.post("/dao/create/RoutePosition", "{\"route\":\"" + r + "\"," + steps[i] + "}").body().replaceAll("(?s).*\"routePositionId\":(\\d+).*", "$1");
		// Joins each position as number, last flag and timeout. "102s,20,31" reads as position 1
		// not last with 2s, position 2 not last, and position 3 last. After the removal, "102s,31"
		// shows the numbers kept and 3 still last.
		String positions = "SELECT GROUP_CONCAT(CONCAT(p.routePosition, p.last, IFNULL(p.timeout, '')) ORDER BY p.routePosition) FROM route_position p JOIN route r ON r.routeId = p.routeId WHERE r.name = ?";
		assertEquals("102s,20,31", RunningServer.one(positions, r));
		assertEquals(200, http.post("/dao/remove/RoutePosition/" + ids[1], null).statusCode());
		assertEquals("102s,31", RunningServer.one(positions, r));
		// user names the route to send the upload along. The reply body is used as the document id
		// in the holder query.
		String doc = http.put("/public/file/" + f + "/route.txt?user=" + r, "x".getBytes(), "text/plain").body();
		// Gives the group name if the current allocation has one, else the user name, followed by
		// the seconds from start to expiry, or - when there is no expiry.
		String holder = "SELECT CONCAT(IFNULL(g.name, u.name), ' ', IFNULL(TIMESTAMPDIFF(SECOND, a.startDate, a.expireDate), '-')) FROM document_allocation a "
				+ "JOIN users u ON u.userId = a.userId LEFT JOIN groups g ON g.groupId = a.groupId WHERE a.docId = ? AND a.isCurrent = 1";
		// x holds the upload first, with the 2-second timeout of step 1.
		assertEquals(x + " 2", RunningServer.one(holder, doc));
		// After the timeout, step 3's group holds it with no expiry, skipping the removed step.
		scheduled("scheduled.notification.interval", new ForwardTimeoutNotifier(), () -> (g + " -").equals(RunningServer.one(holder, doc)));
	}

	@Test
	void fileCleanupPurgesLogsPastTheirAge() throws Exception {
		File logs = new File(Utils.workingDir(), "logs"), old = new File(logs, "old-" + RUN + ".log"), fresh = new File(logs, "new-" + RUN + ".log");
		logs.mkdirs();
		Files.writeString(old.toPath(), "old");
		Files.writeString(fresh.toPath(), "new");
		// 400 days in milliseconds. The 400L keeps the product long, since 34,560,000,000 is
		// beyond int range.
		old.setLastModified(System.currentTimeMillis() - 400L * 24 * 3600 * 1000);
		// the temp purge stays off in the try (it would purge the shared temp dir), logs go past 300 days
		String temp = System.getProperty("temp.dir.purge.age");
		System.setProperty("temp.dir.purge.age", "0");
		// 7200, that is 300 days counted in hours. The 400-day-old file is past it; the new one is
		// not.
		System.setProperty("log.files.purge.age", "" + 300 * 24);
		try {
			scheduled("file.cleanup.schedule", new FileCleanup(), () -> !old.exists());
			assertTrue(fresh.exists());
		} finally {
			System.clearProperty("log.files.purge.age");
			// Restores the earlier value, or clears the property if there was none.
			if (temp == null)
				System.clearProperty("temp.dir.purge.age");
			else
				System.setProperty("temp.dir.purge.age", temp);
			fresh.delete();
		}
	}

	@Test
	void unclosedApiSessionsAreEndedAfterTheSessionTimeout() {
		DbManager db = Kernel.get(DbManager.class);
		// Two API sessions with jsessionId NONE, started 3 hours and 10 minutes ago, told apart by
		// host. Only the older one is expected to pass the timeout.
		for (long age : new long[] { 3 * 3600, 600 })
			sys(s -> db.executeSQL("INSERT INTO user_session (userId, startDate, jsessionId, host) VALUES (?, ?, 'NONE', ?)", admin().getUserId(),
					new Date(System.currentTimeMillis() - age * 1000), RUN + age));
		// the program's own instance (a second one would end every open session when it starts)
		Kernel.get(PartyResource.class).endAPISessions();
		// The expired session is closed with endDate equal to its startDate; the recent one stays
		// open.
		assertEquals(1, sys(s -> db.querySql("SELECT 1 FROM user_session WHERE host = ? AND endDate = startDate", RUN + 3 * 3600)).size());
		assertEquals(1, sys(s -> db.querySql("SELECT 1 FROM user_session WHERE host = ? AND endDate IS NULL", RUN + 600)).size());
	}

	@Test
	void monitorNotificationIsMailedWhenItsThresholdIsCrossedAndSamplesAreSaved() throws Exception {
		Http http = new Http().login("Administrator", "");
		// one checked before it whose period, given with a sign, cannot be counted back from now
		String signed = http.post("/dao/create/MonitorNotification", "{\"event\":\"smtp-success\",\"period\":\"-1d\",\"lowerThreshold\":1000000,"
				+ "\"emailTo\":\"signed-" + RUN + "@example.com\",\"emailSubject\":\"Signed\"}").body().replaceAll("(?s).*\"id\":(\\d+).*", "$1");
		// With a lower threshold of a million successful sends in a day, the count falls under it
		// and the mail is sent.
		String id = http.post("/dao/create/MonitorNotification", "{\"event\":\"smtp-success\",\"period\":\"1d\",\"lowerThreshold\":1000000,"
				+ "\"emailTo\":\"monitor-" + RUN + "@example.com\",\"emailSubject\":\"Low " + RUN + "\"}").body().replaceAll("(?s).*\"id\":(\\d+).*", "$1");
		// monitoring.zip appearing shows the samples were saved. It is deleted first, so an old
		// file cannot end the wait early.
		File saved = new File(Utils.workingDir(), "monitoring.zip");
		saved.delete();
		System.setProperty("monitoring.save.interval", "1");
		try {
			scheduled("monitoring.notification.interval", new MonitoringServiceImpl(), () -> saved.exists());
			assertEquals("Low " + RUN, received("monitor-" + RUN + "@example.com").getSubject());
		} finally {
			System.clearProperty("monitoring.save.interval");
			http.post("/dao/remove/MonitorNotification/" + signed, null);
			http.post("/dao/remove/MonitorNotification/" + id, null);
		}
	}

	@Test
	void aMonitorNotificationMailedOnceIsNotMailedAgainWhenAnotherIsMade() throws Exception {
		Http http = new Http().login("Administrator", "");
		List<String> ids = new java.util.ArrayList<>();
		try {
			// the program's own instance, which reloads its notifications when one is made
			for (String n : new String[] { "a", "b" }) {
				ids.add(http.post("/dao/create/MonitorNotification", "{\"event\":\"smtp-success\",\"period\":\"1d\",\"lowerThreshold\":1000000,\"emailTo\":\"mon"
						+ n + "-" + RUN + "@example.com\",\"emailSubject\":\"Low " + n + "\"}").body().replaceAll("(?s).*\"id\":(\\d+).*", "$1"));
				// checked until its mail comes: the list is reloaded after the create, on another thread
				waitFor("mail to mon" + n, () -> sys(s -> { Kernel.get(MonitoringServiceImpl.class).checkNotifications(); return null; }) == null
						&& RunningServer.mail.getReceivedMessagesForDomain("mon" + n + "-" + RUN + "@example.com").length > 0);
			}
			// A's mail would have been queued before B's, in the same check
			assertEquals(1, RunningServer.mail.getReceivedMessagesForDomain("mona-" + RUN + "@example.com").length);
		} finally {
			ids.forEach(id -> http.post("/dao/remove/MonitorNotification/" + id, null));
		}
	}

	@Test
	void aWeeklyQueueIsAggregatedOnceOnMonday() throws Exception {
		Http http = new Http().login("Administrator", "");
		String q = "wk" + RUN;
		// The query matches no file; the properties switch this queue to weekly aggregation.
		http.post("/dao/create/QueueConfig", "{\"name\":\"" + q + "\",\"query\":\"FROM 'System/Sent Emails' WHERE filename = 'none'\",\"size\":\"5\","
				+ "\"timeout\":\"10\",\"properties\":\"{\\\"aggregate\\\":\\\"weekly\\\"}\"}");
		Object queue = RunningServer.one("SELECT queueId FROM queue_config WHERE name = ?", q);
		// A single history row started now gives the week something to aggregate.
		RunningServer.sql("INSERT INTO queue_history (queueId, userId, docId, startDate) VALUES (?, ?, ?, NOW())", queue, admin().getUserId(),
				doc("System/Sent Emails", "wk-" + RUN + ".txt", "x"));
		// the hourly job at 0:00 and at 5:00 of next Monday: the week is written once
		ZonedDateTime monday = ZonedDateTime.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY)).truncatedTo(ChronoUnit.DAYS);
		QueueService queues = Kernel.get(QueueService.class);
		try {
			for (int hour : new int[] { 0, 5 }) {
				DateTimeUtils.setCurrentMillisFixed(monday.plusHours(hour).toInstant().toEpochMilli());
				TxTemplate.executeInNestedTx(db -> {
					queues.start();
					queues.doHourlyAggregation();
					return null;
				});
			}
		} finally {
			// Gives Joda back the real clock even if a run throws.
			DateTimeUtils.setCurrentMillisSystem();
		}
		// Exactly one row with no user for the queue shows the second run did not write the week
		// again.
		assertEquals(1L, ((Number) RunningServer.one("SELECT COUNT(*) FROM queue_history_aggregate WHERE queueId = ? AND userId IS NULL", queue)).longValue());
	}

	@Test
	void tenantUsersAndStorageAreReported() throws Exception {
		Http http = new Http().login("Administrator", "");
		String t = "ten" + RUN;
		DbManager db = Kernel.get(DbManager.class);
		// the tenant's folder (found by its id) holds 3 MB; one user is of the tenant
		http.put("/public/node/" + t, new byte[0], "text/plain");
		// 3 << 20 is 3,145,728 bytes, which the report is expected to show as storage 3.
		doc(t, "big.bin", "x".repeat(3 << 20));
		http.post("/dao/create/User", "{\"name\":\"tu" + RUN + "\",\"login\":\"tu" + RUN + "\",\"userType\":\"SHARE\",\"tenant\":\"" + t + "\"}");
		sys(s -> {
			Tenant te = new Tenant();
			te.setTenantId(t);
			db.insert(te);
			return null;
		});
		// while a tenant exists the program is tenanted (users need a tenant): removed again at once
		System.setProperty("tenant.storage.report", "1");
		try {
			scheduled("tenant.users.report", new TenantService(), () -> sys(s -> {
				Tenant te = db.resolve(Tenant.class, t);
				return te.getUsers() == 1 && te.getStorage() == 3;
			}));
		} finally {
			System.clearProperty("tenant.storage.report");
			// The tenant row is deleted directly by SQL, so the program stops being tenanted.
			sys(s -> db.executeSQL("DELETE FROM tenant WHERE tenantId = ?", t));
		}
	}

	@Test
	void documentThresholdIsCountedAndThenRefusesNewDocuments() throws Exception {
		DbManager db = Kernel.get(DbManager.class);
		LicenseServiceImpl lic = Kernel.get(LicenseServiceImpl.class);
		// rows inserted behind the check, past the trial's 1000; its count runs at 3 a.m., so the program's instance is asked here
		sys(s -> db.executeSQL("INSERT INTO document (filename) SELECT CONCAT(?, seq) FROM seq_1_to_1000", "lic" + RUN + "-"));
		try {
			// Recounts at once. After that, creating a document must fail with the threshold
			// message somewhere in the stack trace.
			lic.checkDocumentThreshold();
			Exception e = assertThrows(Exception.class, () -> doc("System/Sent Emails", "over-" + RUN + ".txt", "x"));
			assertTrue(com.google.common.base.Throwables.getStackTraceAsString(e).contains("Document threshold reached"));
		} finally {
			sys(s -> db.executeSQL("DELETE FROM document WHERE filename LIKE ?", "lic" + RUN + "-%"));
			// Counted again once the rows are gone, so later documents are allowed; the final
			// create checks this.
			lic.checkDocumentThreshold();
		}
		assertTrue(doc("System/Sent Emails", "under-" + RUN + ".txt", "x") > 0);
	}
}
