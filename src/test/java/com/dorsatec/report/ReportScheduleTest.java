/*
 * Drives each report engine through a whole scheduled run against a running server and checks what
 * the run produced. Each test makes a Report and a ReportSchedule over HTTP, forces one run
 * through the run action, then looks at three results: the request a local HTTP listener got, the
 * mail a recipient received, and the file filed under System/Generated Reports or under a named
 * folder. All helpers and tests share one administrator client, which start logs in before any
 * test runs.
 */
package com.dorsatec.report;

import static com.dorsatec.notification.EmailNotifierTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dorsatec.Http;
import com.dorsatec.RunningServer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Report schedules run through /dao/action/ReportSchedule/run, for each engine, mailed and stored. */
class ReportScheduleTest {
	static Http admin;

	@BeforeAll
	static void start() {
		// The server is started before the login because the login itself goes to it over HTTP.
		RunningServer.start();
		admin = new Http().login("Administrator", "");
	}

	static JsonObject run(String type, String name, String filename, String output, String parameters, String parties) throws Exception {
		return run(type, name, filename, output, parameters, "parties", parties);
	}

	/** to: the schedule's recipients ("parties", names) or its folder ("node", path). */
	static JsonObject run(String type, String name, String filename, String output, String parameters, String to, String value) throws Exception {
		// The Report is created first because the schedule refers to it by the reportId that this
		// create returns. Every report made here gets columns=filename.
		JsonObject r = new Gson().fromJson(admin.post("/dao/create/Report", new Gson().toJson(java.util.Map.of("name", name, "filename", filename,
				"outputType", output, "parameters", parameters, "reportType", type, "columns", "filename"))).body(), JsonObject.class);
		// Map.of throws on duplicate keys, so the key passed as to must not be "report" or
		// "schedule".
		JsonObject s = new Gson().fromJson(admin.post("/dao/create/ReportSchedule", new Gson().toJson(java.util.Map.of("report",
				r.get("reportId").getAsString(), to, value, "schedule", "0"))).body(), JsonObject.class);
		// the schedules are re-read by an observer after the create commits: wait for it to know this one
		String[] res = new String[1];
		// Each attempt keeps the reply in res, since a lambda cannot assign a local. Polling stops
		// on an empty body or on any reply other than the not-found error, so a different error
		// ends the wait at once and then fails the assertion below with that text.
		waitFor("the schedule to run", () -> (res[0] = admin.post("/dao/action/ReportSchedule/run", "{\"reportScheduleId\":\""
				+ s.get("reportScheduleId").getAsString() + "\"}").body()).isEmpty() || !res[0].contains("Report schedule not found"));
		// An empty body is the action's success reply; any other text becomes the failure message.
		assertEquals("", res[0]);
		// The created schedule's JSON is returned so callers can read its reportScheduleId and
		// report fields.
		return s;
	}

	@Test
	void htmlReportIsFetchedAndMailedAsTheBody() throws Exception {
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		// got receives the path and query of each request the listener serves, and every request
		// is answered with the given page.
		HttpServer page = listener(got, "<h1>Sales " + RUN + "</h1>");
		try {
			run("HTML", "Html " + RUN, "http://127.0.0.1:" + page.getAddress().getPort() + "/sales?x=1", "html", "region=north&onErrorOnly=false",
					"report-" + RUN + "@example.com");
			String req = got.poll(10, TimeUnit.SECONDS);
			// The report's parameters are appended to the URL's own query after '&'. region=north
			// passes through, but onErrorOnly never reaches the fetched URL.
			assertTrue(req.startsWith("/sales?x=1&") && req.contains("region=north") && !req.contains("onErrorOnly"), req);
			MimeMessage m = received("report-" + RUN + "@example.com");
			// The subject is "New Report: " followed by the report name.
			assertEquals("New Report: Html " + RUN, m.getSubject());
			assertTrue(raw(m).contains("Sales " + RUN));
			// for a user as well: mailed as the body and filed
			run("HTML", "html" + RUN, "http://127.0.0.1:" + page.getAddress().getPort() + "/sales", "html", "", "Administrator,both-" + RUN + "@example.com");
			// This second schedule also names a user (Administrator), so its run both mails the
			// page and files it.
			assertTrue(raw(received("both-" + RUN + "@example.com")).contains("Sales " + RUN));
			// The filed copy is named after the report with the output type as its extension,
			// giving html….html. Its content is the fetched page exactly.
			assertEquals("<h1>Sales " + RUN + "</h1>", sys(s -> s.getDocument("System/Generated Reports/html" + RUN + ".html").content().readString()));
		} finally {
			page.stop(0);
		}
	}

	@Test
	void aScheduleRunsItsReportAsLastChanged() throws Exception {
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		HttpServer page = listener(got, "<p>changed</p>");
		try {
			String url = "http://127.0.0.1:" + page.getAddress().getPort();
			JsonObject s = run("HTML", "changed" + RUN, url + "/old", "html", "", "changed-" + RUN + "@example.com");
			// The first run fetches the URL the report had when the schedule was made.
			assertTrue(got.poll(10, TimeUnit.SECONDS).startsWith("/old"));
			admin.post("/dao/update/Report/" + s.get("report").getAsString(), "{\"filename\":\"" + url + "/new\"}");
			// The run must pick up the report's new filename, so it reads the report as it is now
			// and not as it was when scheduled. The loop re-runs until a /new fetch shows up,
			// because the change reaches the schedule only later.
			waitFor("the changed report to run", () -> {
				admin.post("/dao/action/ReportSchedule/run", "{\"reportScheduleId\":\"" + s.get("reportScheduleId").getAsString() + "\"}");
				return got.stream().anyMatch(u -> u.startsWith("/new"));
			});
		} finally {
			page.stop(0);
		}
	}

	@Test
	void aRemovedReportTakesItsSchedulesAlong() throws Exception {
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		HttpServer page = listener(got, "<p>gone</p>");
		try {
			JsonObject s = run("HTML", "gone" + RUN, "http://127.0.0.1:" + page.getAddress().getPort() + "/gone", "html", "", "gone-" + RUN + "@example.com");
			admin.post("/dao/update/ReportSchedule/" + s.get("reportScheduleId").getAsString(), "{\"schedule\":\"1\"}");
			// More than two fetches proves the schedule repeats on its own before its report is
			// removed.
			waitFor("the schedule to run each second", () -> got.size() > 2);
			assertEquals(200, admin.post("/dao/remove/Report/" + s.get("report").getAsString(), "").statusCode());
			// This first pause lets a run already under way finish. Clearing got only after it
			// means any fetch during the next 2.5 s can come only from a schedule that outlived
			// its report.
			Thread.sleep(1500);
			got.clear();
			Thread.sleep(2500);
			assertEquals(0, got.size(), "the removed report's schedule still runs");
			// After the removal, listing schedules must still answer 200.
			assertEquals(200, admin.get("/dao/list/ReportSchedule").statusCode());
			// A new schedule must still be created and run after the removal.
			run("HTML", "kept" + RUN, "http://127.0.0.1:" + page.getAddress().getPort() + "/kept", "html", "", "kept-" + RUN + "@example.com");
		} finally {
			page.stop(0);
		}
	}

	@Test
	void scriptedReportIsStoredForUsersAndMailedToAddresses() throws Exception {
		// Stores a Groovy ScriptedReport in System/reports. Its run returns text named after the
		// report plus ".csv", holding "rows " and the x parameter, so x=7 gives "rows 7".
		doc("System/reports", "rows" + RUN + ".groovy", "import com.dorsatec.report.ScriptedReport\nimport com.dorsatec.utils.FileObject\n"
				+ "class Rows" + RUN + " implements ScriptedReport {\n FileObject run(com.dorsatec.data.Report r, Map p) { FileObject.fromText('rows ' + p.x, r.name + '.csv') }\n}\n");
		// For SCRIPTED, filename is the script's name in System/reports and not a URL.
		run("SCRIPTED", "scripted" + RUN, "rows" + RUN + ".groovy", "csv", "x=7", "Administrator,scripted-" + RUN + "@example.com");
		MimeMessage m = received("scripted-" + RUN + "@example.com");
		assertTrue(raw(m).contains("scripted" + RUN + ".csv"));
		assertEquals("rows 7", sys(s -> s.getDocument("System/Generated Reports/scripted" + RUN + ".csv").content().readString()));
		// An unknown schedule id must be refused with a non-200 status.
		assertNotEquals(200, admin.post("/dao/action/ReportSchedule/run", "{\"reportScheduleId\":\"999999\"}").statusCode());
	}

	@Test
	void birtReportIsFetchedFromTheReportServer() throws Exception {
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		HttpServer birt = listener(got, "%PDF-birt " + RUN);
		// the engine asks this server's host URL + prefix; the prefix's user-info form points it at the stand-in
		prop("scheduled.report.prefix", "@127.0.0.1:" + birt.getAddress().getPort() + "/birt/frameset?__report=");
		try {
			// For BIRT, filename names the report design and the output type sets the format asked
			// for.
			run("BIRT", "birt" + RUN, "sales" + RUN + ".rptdesign", "pdf", "region=south", "Administrator");
			// The request is the prefix's path, then the design name, then the parameters, then
			// __format taken from the output type (pdf here).
			assertEquals("/birt/frameset?__report=sales" + RUN + ".rptdesign&region=south&__format=pdf", got.poll(10, TimeUnit.SECONDS));
			// The filed name keeps the whole design filename and adds the output type, giving
			// sales….rptdesign.pdf.
			assertEquals("%PDF-birt " + RUN, sys(s -> s.getDocument("System/Generated Reports/sales" + RUN + ".rptdesign.pdf").content().readString()));
		} finally {
			// The prefix is cleared in finally so later runs do not go to this listener once it
			// has stopped.
			prop("scheduled.report.prefix", null);
			birt.stop(0);
		}
	}

	@Test
	void advancedSearchReportListsWhatItsQueryFinds() throws Exception {
		doc("System/reports", "adv" + RUN + "a.txt", "a");
		doc("System/reports", "adv" + RUN + "b.txt", "b");
		// For ADVANCED_SEARCH, filename is empty and the parameters hold the query. Its LIKE
		// pattern matches both files above.
		run("ADVANCED_SEARCH", "adv" + RUN, "", "csv", "SELECT filename FROM System/reports WHERE filename LIKE 'adv" + RUN + "%'",
				"Administrator,adv-" + RUN + "@example.com");
		// Because run sets columns=filename, the CSV lists the filename of each document the query
		// finds.
		String csv = sys(s -> s.getDocument("System/Generated Reports/adv" + RUN + ".csv").content().readString());
		assertTrue(csv.contains("adv" + RUN + "a.txt") && csv.contains("adv" + RUN + "b.txt"), csv);
		assertTrue(raw(received("adv-" + RUN + "@example.com")).contains("adv" + RUN + ".csv"));
		// a schedule naming only a folder files the report there
		run("ADVANCED_SEARCH", "advnode" + RUN, "", "csv", "SELECT filename FROM System/reports WHERE filename LIKE 'adv" + RUN + "%'", "node", "System/reports");
		assertTrue(sys(s -> s.getDocument("System/reports/advnode" + RUN + ".csv").content().readString()).contains("adv" + RUN + "a.txt"));
	}
}
