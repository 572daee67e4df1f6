package com.dorsatec.notification;

import static com.dorsatec.notification.EmailNotifierTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dorsatec.Http;
import com.dorsatec.RunningServer;
import com.dorsatec.data.TimedEvent;
import com.dorsatec.jobs.TimedEventService;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.utils.idl.Data;

import java.util.Date;

import javax.mail.internet.MimeMessage;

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
		if (sys(s -> s.getDocument("System/templates/reminder-email.ftl")) == null)
			doc("System/templates", "reminder-email.ftl", "To: ${to}\nSubject: Reminder ${what}\n\n<a href=\"${url}\">open</a>");
		long d = doc("System/Sent Emails", "remind-" + RUN + ".txt", "x");
		Data data = Data.load(("{\"to\":\"remind-" + RUN + "@example.com\",\"what\":\"" + RUN + "\",\"docId\":" + d + "}").getBytes());
		sys(s -> {
			Kernel.get(TimedEventService.class).addEvent(new Date(System.currentTimeMillis() - 1000), ReminderEventHandler.class, data);
			return null;
		});
		// a second instance of the job, scheduled every second for the try
		System.setProperty("timed.event.service.run.interval", "1");
		TimedEventService job = new TimedEventService();
		Kernel.extend(job);
		try {
			MimeMessage m = received("remind-" + RUN + "@example.com");
			assertEquals("Reminder " + RUN, m.getSubject());
			assertTrue(raw(m).contains("" + d), raw(m));
			waitFor("the event to be removed", () -> sys(s -> Kernel.get(DbManager.class).query(TimedEvent.class, "FROM TimedEvent").stream()
					.noneMatch(e -> e.getData().contains(RUN))));
		} finally {
			Kernel.destroy(job);
			System.clearProperty("timed.event.service.run.interval");
		}
	}

	@Test
	void monitoringListsItsMetrics() {
		Http admin = new Http().login("Administrator", "");
		String types = admin.get("/monitoring/types").body();
		assertTrue(types.contains("\"smtp-success\"") && types.contains("\"emails-outgoing\""), types);
		assertTrue(admin.get("/monitoring/list/smtp-success?range=minutes").body().startsWith("["));
		assertNotEquals(200, new Http().get("/monitoring/types").statusCode());
	}
}
