/*
 * Exercises the running web server end to end over HTTP: public endpoints, sessions and logins,
 * refusals, the /dao endpoints on parties, roles and queues, war serving and system modes. The
 * server is started once, and an administrator client and a PORTAL user are created before all
 * tests and shared through static fields; the user is removed after all tests. Each test builds
 * names with a time-based suffix, sets up data as the administrator, asserts on status codes and
 * JSON or text bodies, and in most cases removes what it made. Where the server updates search or
 * membership data asynchronously, tests wait with RunningServer.poll instead of asserting at once.
 * Tests that change global state, such as properties, the system mode or a password, restore it in
 * finally blocks so later tests see the usual values.
 */
package com.dorsatec.web;

import static org.junit.jupiter.api.Assertions.*;

import com.dorsatec.Http;
import com.dorsatec.RunningServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The web server's jobs through HTTP against the started program: public endpoints, login and sessions, refusals, /dao, modes, wars. */
class WebTest {
	/**
	 * Client logged in as Administrator once in start(). Tests reuse it for setup, cleanup and
	 * admin-only calls, so it must stay logged in; tests that check logout use a client of their
	 * own.
	 */
	static Http admin;
	/**
	 * Name and login of the shared PORTAL user, unique per run. portalId is the id returned at
	 * creation, needed because /dao/remove and /dao/update take ids while the /dao/action calls
	 * take names. Its password Secret-123 is put back by the tests that change it.
	 */
	static String portal = unique("wt-portal-"), portalId;

	/**
	 * Runs once before any test. The order matters: the server must be up before the admin can log
	 * in (with an empty password), and the admin session is needed to create the shared user.
	 */
	@BeforeAll
	static void start() {
		RunningServer.start();
		admin = new Http().login("Administrator", "");
		// a PORTAL user takes half a seat, not the trial's one Full seat
		portalId = json(ok(admin.post("/dao/create/User", "{\"name\":\"" + portal + "\",\"login\":\"" + portal
				+ "\",\"password\":\"Secret-123\",\"userType\":\"PORTAL\"}"))).getAsJsonObject().get("userId").getAsString();
	}

	/**
	 * Runs once after all tests and removes the shared user by id; ok() fails the teardown if the
	 * answer is not 2xx.
	 */
	@AfterAll
	static void removeUser() {
		ok(admin.post("/dao/remove/User/" + portalId, null));
	}

	/**
	 * Appends System.nanoTime() in base 36, so names made in one run differ from each other and
	 * from leftovers of earlier runs; a nanoTime of 46655 would give the suffix zzz. Tests also
	 * use the fixed prefixes as wildcard filters, such as wt-group-*.
	 */
	static String unique(String prefix) {
		return prefix + Long.toString(System.nanoTime(), 36);
	}

	/**
	 * Checks the 2xx range by integer division: 204 / 100 is 2 and passes, 302 / 100 is 3 and
	 * fails. The failure message carries the status and body, and the body is returned for
	 * parsing.
	 */
	static String ok(HttpResponse<String> r) {
		assertTrue(r.statusCode() / 100 == 2, r.statusCode() + " " + r.body());
		return r.body();
	}

	/**
	 * Parses any JSON text, bare values included, into a tree; callers pick object or array.
	 */
	static JsonElement json(String s) {
		return JsonParser.parseString(s);
	}

	/**
	 * Maps each array element to a string in order, so results can be compared with List.of. With
	 * a null field every element must itself be a JSON string; otherwise every element must be an
	 * object holding that field, and a missing field throws a NullPointerException from
	 * getAsString on null.
	 */
	static List<String> names(JsonArray a, String field) {
		return StreamSupport.stream(a.spliterator(), false).map(e -> field == null ? e.getAsString() : e.getAsJsonObject().get(field).getAsString()).collect(Collectors.toList());
	}

	/**
	 * Builds the request directly so the Content-Type can be application/x-yaml, then sends it
	 * through the given client.
	 */
	static HttpResponse<String> yml(Http h, String path, String body) {
		return h.send(HttpRequest.newBuilder(Http.uri(path)).header("Content-Type", "application/x-yaml").POST(HttpRequest.BodyPublishers.ofString(body)));
	}

	/**
	 * Sets one server property as the administrator by posting a one-entry JSON object. Name and
	 * value are not escaped, so they must hold no quote or backslash.
	 */
	static void property(String name, String value) {
		ok(admin.post("/property/update", "{\"" + name + "\":\"" + value + "\"}"));
	}

	/**
	 * Calls endpoints that answer without a login. /ping/ip must report the loopback address, so
	 * the client and server are expected on the same host. The timestamp must have the form
	 * yyyy-MM-dd HH:mm:ss, and the licensing status must grant exactly one FULL seat.
	 */
	@Test
	void publicEndpoints() {
		Http anon = new Http();
		assertTrue(ok(anon.get("/ping")).startsWith("pong "));
		assertEquals("127.0.0.1", ok(anon.get("/ping/ip")));
		assertTrue(ok(anon.get("/server/timestamp")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertFalse(json(ok(anon.get("/uiProperties"))).getAsJsonObject().get("version").getAsString().isEmpty());
		assertEquals(1, json(ok(anon.get("/licensing/status"))).getAsJsonObject().getAsJsonObject("users").getAsJsonObject("FULL").get("licensed").getAsInt());
		// The log text is URL-encoded into the path, and the answer must be 204.
		assertEquals(204, anon.post("/clientLogger/" + Http.enc("web test says hi"), null).statusCode());
		// /login redirects with a 302 to a Location ending in /, and the root page then serves the
		// form that posts to /party/login.
		HttpResponse<String> login = anon.get("/login");
		assertEquals(302, login.statusCode());
		assertTrue(login.headers().firstValue("Location").get().endsWith("/"));
		assertTrue(ok(anon.get("/")).contains("action=\"/party/login\""));
	}

	/**
	 * Uses a login of its own rather than admin, so the logout at the end leaves the shared admin
	 * session alive.
	 */
	@Test
	void loginTokenAndLogout() {
		Http h = new Http().login("Administrator", "");
		assertEquals("true", ok(h.get("/party/isLoggedIn")));
		assertEquals("Administrator", json(ok(h.get("/party/currentUser?groups=true"))).getAsJsonObject().get("name").getAsString());
		assertTrue(json(ok(h.get("/party/adminPermissions"))).getAsJsonObject().get("General").getAsBoolean());
		assertEquals("true", ok(h.get("/party/hasPermission/ADMIN/Global")));
		assertFalse(h.get("/").body().contains("/party/login"), "a logged-in user is not sent to the login page");

		// The token is fetched without a session and then sent as a jsessionid header by a further
		// new client, so the token alone must authenticate the call.
		String token = ok(new Http().post("/party/token", "{\"login\":\"" + portal + "\",\"password\":\"Secret-123\"}"));
		HttpResponse<String> byToken = new Http().send(HttpRequest.newBuilder(Http.uri("/user/inbox")).header("jsessionid", token));
		assertEquals(200, byToken.statusCode(), byToken.body());

		// After logout the same client counts as logged out, and /dao answers 401 rather than 403
		// because no user is known any more.
		ok(h.get("/party/logout"));
		assertEquals("false", ok(h.get("/party/isLoggedIn")));
		assertEquals(401, h.get("/dao/list/Group").statusCode());
	}

	/**
	 * The admin forces a logout by login name, and the other client's session must be over at
	 * once; no poll is used.
	 */
	@Test
	void forceLogoutEndsTheUsersSessions() {
		Http h = new Http().login(portal, "Secret-123");
		assertEquals("true", ok(h.get("/party/isLoggedIn")));
		ok(admin.post("/dao/action/User/forceLogout", "{\"user\":\"" + portal + "\"}"));
		assertEquals("false", ok(h.get("/party/isLoggedIn")));
	}

	/**
	 * The user is made here so that removing it leaves the shared user alone. Both separate logins
	 * must end when it is removed.
	 */
	@Test
	void removingAUserEndsEachOfItsSessions() {
		String gone = unique("wt-gone-");
		String id = json(ok(admin.post("/dao/create/User", "{\"name\":\"" + gone + "\",\"login\":\"" + gone
				+ "\",\"password\":\"Secret-123\",\"userType\":\"PORTAL\"}"))).getAsJsonObject().get("userId").getAsString();
		Http one = new Http().login(gone, "Secret-123"), two = new Http().login(gone, "Secret-123");
		assertEquals("true", ok(one.get("/party/isLoggedIn")));
		assertEquals("true", ok(two.get("/party/isLoggedIn")));
		ok(admin.post("/dao/remove/User/" + id, null));
		assertEquals("false", ok(one.get("/party/isLoggedIn")));
		assertEquals("false", ok(two.get("/party/isLoggedIn")));
	}

	/**
	 * A user in tenant T<name> makes a contact with the shared user's name. An admin query over
	 * user and contact types must then return both.
	 */
	@Test
	void aContactNamedAsAUserOutsideItsTenantIsFoundBesideHer() {
		String t = unique("wt-ten-");
		String id = json(ok(admin.post("/dao/create/User", "{\"name\":\"" + t + "\",\"login\":\"" + t
				+ "\",\"password\":\"Secret-123\",\"userType\":\"PORTAL\",\"tenant\":\"T" + t + "\"}"))).getAsJsonObject().get("userId").getAsString();
		String contact = null;
		try {
			// the tenant's user does not see the portal user, and names a contact as she is named
			contact = json(ok(new Http().login(t, "Secret-123").post("/dao/create/Contact", "{\"name\":\"" + portal + "\",\"email\":\"" + t
					+ "@x.org\"}"))).getAsJsonObject().get("contactId").getAsString();
			// Contacts are searchable only once indexed asynchronously, so the test waits for the
			// admin's contact query to return the name before the combined query.
			RunningServer.poll(() -> admin.get("/party/queryContacts?filter=" + portal).body().contains(portal));
			JsonArray found = json(ok(admin.get("/party/query?partyType=user,contact&query=" + portal))).getAsJsonObject().getAsJsonArray("items");
			// The order is asserted too: contact before user.
			assertEquals(List.of("contact", "user"), names(found, "type"));
		} finally {
			// contact stays null if its creation failed, so only an existing contact is removed;
			// the tenant user is removed after it.
			if (contact != null)
				ok(admin.post("/dao/remove/Contact/" + contact, null));
			ok(admin.post("/dao/remove/User/" + id, null));
		}
	}

	/**
	 * Basic credentials are checked on each request to /user/inbox. A wrong password gives 401
	 * with a WWW-Authenticate challenge, and the root page with good credentials still shows the
	 * login form.
	 */
	@Test
	void basicAuthAndRememberMe() {
		HttpRequest.Builder basic = HttpRequest.newBuilder(Http.uri("/user/inbox"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((portal + ":Secret-123").getBytes()));
		assertEquals(200, new Http().send(basic).statusCode());
		HttpResponse<String> bad = new Http().send(HttpRequest.newBuilder(Http.uri("/user/inbox"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((portal + ":bad").getBytes())));
		assertEquals(401, bad.statusCode());
		assertTrue(bad.headers().firstValue("WWW-Authenticate").isPresent());
		assertTrue(new Http().send(basic.copy().uri(Http.uri("/"))).body().contains("/party/login"), "basic auth is no browser login");

		Http h = new Http();
		HttpResponse<String> login = h.post("/party/login", "{\"login\":\"" + portal + "\",\"password\":\"Secret-123\",\"rememberMe\":\"true\"}");
		// Splitting a Set-Cookie value on = or ; gives name, value and attributes, so index 1 is
		// the value: auth2=abc; Path=/ yields abc. findFirst().get() fails the test if no auth2
		// cookie was set.
		String auth2 = login.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("auth2=")).findFirst().get().split("[=;]")[1];
		HttpRequest.Builder remembered = HttpRequest.newBuilder(Http.uri("/user/inbox")).header("Cookie", "auth2=" + auth2);
		Http back = new Http();
		// A new client that sends only the cookie is served and also gets a logged-in session,
		// which isLoggedIn then checks on that same client.
		assertEquals(200, back.send(remembered).statusCode());
		assertEquals("true", ok(back.get("/party/isLoggedIn")), "the cookie logged the new session in");
		// Logging out the client that asked for rememberMe must expire the token on the server, so
		// the same cookie on another new client gets 401.
		ok(h.get("/party/logout"));
		assertEquals(401, new Http().send(remembered).statusCode(), "logout expires the remember-me token");
	}

	/**
	 * Anonymous calls to protected paths get 401, while a logged-in user without admin rights gets
	 * 403. A failed login still answers 2xx, with the error in msg, and leaves the client logged
	 * out. The current-user JSON must carry no password field.
	 */
	@Test
	void refusals() {
		Http anon = new Http();
		assertEquals(401, anon.get("/dao/list/Group").statusCode());
		assertEquals(401, anon.get("/property/list").statusCode());
		JsonObject wrong = json(ok(anon.post("/party/login", "{\"login\":\"" + portal + "\",\"password\":\"wrong\"}"))).getAsJsonObject();
		assertEquals("Invalid username or password", wrong.get("msg").getAsString());
		assertEquals("false", ok(anon.get("/party/isLoggedIn")));

		Http user = new Http().login(portal, "Secret-123");
		JsonObject me = json(ok(user.get("/party/currentUser"))).getAsJsonObject();
		assertEquals(portal, me.get("name").getAsString());
		assertFalse(me.has("password"), me.toString());
		assertEquals(403, user.get("/property/list").statusCode());
		assertEquals(403, user.post("/system/changeMode/Normal", null).statusCode());
		assertFalse(json(ok(user.get("/party/adminPermissions"))).getAsJsonObject().get("General").getAsBoolean());
		assertEquals("false", ok(user.get("/party/hasPermission/ADMIN/Global")));
	}

	/**
	 * The jsonErrors header asks for the error as JSON. An unknown export type must come back with
	 * its message in errorMessage; only the body is checked, not the status.
	 */
	@Test
	void anErrorAskedForAsJsonByHeaderCarriesItsMessage() {
		HttpResponse<String> r = admin.send(HttpRequest.newBuilder(Http.uri("/document/export/other/1")).header("jsonErrors", "true"));
		assertEquals("Unknown export type: other", json(r.body()).getAsJsonObject().get("errorMessage").getAsString(), r.body());
	}

	/**
	 * Sets the captcha threshold to 2 and makes failed logins for a login with no account, all on
	 * one client. The property is set back to 0 in finally, so failed logins in other tests do not
	 * trigger the captcha.
	 */
	@Test
	void captchaAfterTheCountedFailures() {
		String login = unique("wt-nobody-");
		String body = "{\"login\":\"" + login + "\",\"password\":\"x\",\"captchaToken\":\"abcdefghij\",\"captchaValue\":\"x\"}";
		Http h = new Http();
		property("captcha.on.login.attempts", "2");
		try {
			// Confirms the property took effect, by its exact JSON form in the list, before
			// counting failures.
			assertTrue(ok(admin.get("/property/list")).contains("{\"name\":\"captcha.on.login.attempts\",\"value\":\"2\""));
			// Three plain refusals are expected even though the threshold is 2; the fourth attempt
			// is the first to ask for a captcha.
			for (int i = 0; i < 3; i++)
				assertEquals("Invalid username or password", json(ok(h.post("/party/login", body))).getAsJsonObject().get("msg").getAsString());
			assertTrue(json(ok(h.post("/party/login", body))).getAsJsonObject().get("requireCaptcha").getAsBoolean());
			// The image for the client-chosen token abcdefghij must be a PNG. The captchaValue x
			// sent in the body is then a wrong answer, so requireCaptcha stays true.
			assertEquals("image/png", h.bytes("/party/captcha?token=abcdefghij").headers().firstValue("Content-Type").get());
			assertTrue(json(ok(h.post("/party/login", body))).getAsJsonObject().get("requireCaptcha").getAsBoolean(), "a wrong answer");
		} finally {
			property("captcha.on.login.attempts", "0");
		}
		// With the threshold back at 0, the same client and body no longer get requireCaptcha, so
		// 0 turns the check off.
		assertFalse(ok(h.post("/party/login", body)).contains("requireCaptcha"));
	}

	/**
	 * A wrong old password gets the login error message, and a right one answers with a redirect
	 * to /. The old password must then fail and the new one work on new clients. finally changes
	 * it back so the other tests can still log in with Secret-123.
	 */
	@Test
	void changePassword() {
		Http h = new Http().login(portal, "Secret-123");
		// Template for the old password, then the new one; the login is always the shared user.
		String change = "{\"login\":\"" + portal + "\",\"oldPassword\":\"%s\",\"password\":\"%s\"}";
		assertEquals("Invalid username or password", json(ok(h.post("/party/changePassword", String.format(change, "bad", "New-456")))).getAsJsonObject().get("msg").getAsString());
		assertEquals("/", json(ok(h.post("/party/changePassword", String.format(change, "Secret-123", "New-456")))).getAsJsonObject().get("redirect").getAsString());
		try {
			assertTrue(ok(new Http().post("/party/login", "{\"login\":\"" + portal + "\",\"password\":\"Secret-123\"}")).contains("Invalid"));
			new Http().login(portal, "New-456");
		} finally {
			ok(h.post("/party/changePassword", String.format(change, "New-456", "Secret-123")));
		}
	}

	/**
	 * Keeps the stored hash read straight from the users table and writes it back by SQL in
	 * finally, so Secret-123 works again without another password change.
	 */
	@Test
	void aPasswordSetThroughTheDaoLogsIn() {
		Object hash = RunningServer.one("SELECT password FROM users WHERE name = ?", portal);
		try {
			ok(admin.post("/dao/update/User/" + portalId, "{\"password\":\"Set-789\"}"));
			// A successful login body carries redirect, while a refusal carries msg.
			assertTrue(ok(new Http().post("/party/login", "{\"login\":\"" + portal + "\",\"password\":\"Set-789\"}")).contains("redirect"));
		} finally {
			RunningServer.sql("UPDATE users SET password = ? WHERE name = ?", hash, portal);
		}
	}

	/**
	 * Drops a war named portal holding two pages and waits for it to be served under /web/portal/.
	 */
	@Test
	void warServedAndRootRouting() throws Exception {
		Path war = RunningServer.dropWar("portal", Map.of("portal.html", "<html>wt portal.html</html>", "main.html", "<html>wt main.html</html>"));
		try {
			Http anon = new Http();
			// The wait lasts up to 30 seconds, in 200 ms steps; the assertion after it reports the
			// failure if the deadline passes.
			long until = System.currentTimeMillis() + 30000;
			while (anon.get("/web/portal/main.html").statusCode() != 200 && System.currentTimeMillis() < until)
				Thread.sleep(200);
			assertEquals("<html>wt main.html</html>", ok(anon.get("/web/portal/main.html")));
		} finally {
			// The war file is deleted before the routing checks below, which still expect its
			// pages, so the deployed pages must outlive the file.
			Files.delete(war);
		}
		// For a PORTAL user the root page is the war's portal.html.
		assertEquals("<html>wt portal.html</html>", ok(new Http().login(portal, "Secret-123").get("/")));
		// Pointing web.main.page at the war's main.html changes the admin's root page. finally
		// sets /web/webapps/main.html back, which the test treats as the usual value.
		property("web.main.page", "/web/portal/main.html");
		try {
			assertEquals("<html>wt main.html</html>", ok(admin.get("/")));
		} finally {
			property("web.main.page", "/web/webapps/main.html");
		}
	}

	/**
	 * Walks the /dao endpoints on groups: create, list, paged and filtered listFull, get, update,
	 * YAML export and import, CSV export, and removal.
	 */
	@Test
	void daoOnGroups() {
		String a = unique("wt-group-a-"), b = unique("wt-group-b-");
		String idA = json(ok(admin.post("/dao/create/Group", "{\"name\":\"" + a + "\"}"))).getAsJsonObject().get("groupId").getAsString();
		ok(admin.post("/dao/create/Group", "{\"name\":\"" + b + "\"}"));
		assertTrue(names(json(ok(admin.get("/dao/list/Group"))).getAsJsonArray(), "name").containsAll(List.of("Everyone", a, b)));

		// URL-encoded JSON filter with a trailing * wildcard that matches every name starting with
		// wt-group-.
		String all = Http.enc("[{\"field\":\"name\",\"value\":\"wt-group-*\"}]");
		JsonObject page = json(ok(admin.get("/dao/listFull/Group?start=0&limit=1&orderBy=name&orderDir=DESC&filter=" + all))).getAsJsonObject();
		// The page holds one item while total counts every match. Descending order by name puts
		// the b group first, since both names share the wt-group- start and b sorts after a.
		assertTrue(page.get("total").getAsInt() >= 2);
		assertEquals(1, page.getAsJsonArray("items").size());
		assertTrue(page.getAsJsonArray("items").get(0).getAsJsonObject().get("name").getAsString().startsWith("wt-group-b-"));
		String one = Http.enc("[{\"field\":\"name\",\"value\":\"" + a + "\"}]");
		assertEquals(List.of(a), names(json(ok(admin.get("/dao/listFull/Group?filter=" + one))).getAsJsonObject().getAsJsonArray("items"), "name"));

		assertEquals(a, json(ok(admin.get("/dao/get/Group/" + idA))).getAsJsonObject().get("name").getAsString());
		String renamed = a + "-x";
		ok(admin.post("/dao/update/Group/" + idA, "{\"name\":\"" + renamed + "\"}"));
		assertEquals(renamed, json(ok(admin.get("/dao/get/Group/" + idA))).getAsJsonObject().get("name").getAsString());

		// the name resolves once PartyResolver's asynchronous observer of the update has run
		RunningServer.poll(() -> admin.get("/dao/export/yml/Group?id=" + renamed).statusCode() == 200);
		// The YAML must be tagged !<Group> and leave out users and createdBy.
		String yml = ok(admin.get("/dao/export/yml/Group?id=" + renamed));
		assertTrue(yml.startsWith("!<Group>") && yml.contains("name: " + renamed) && !yml.contains("users") && !yml.contains("createdBy"), yml);
		String copy = renamed + "-copy";
		// Importing the same YAML with the name replaced creates a third group, whose name comes
		// back in the answer.
		assertTrue(ok(yml(admin, "/dao/import/yml", yml.replace(renamed, copy))).contains("name: " + copy));
		// Export answers with a URL, and the part from /temp/ on is fetched for the CSV. It must
		// hold the name header and all three test groups but not Everyone, which the filter leaves
		// out.
		String url = ok(admin.get("/dao/export/Group?orderBy=name&filter=" + all));
		String csv = ok(admin.get(url.substring(url.indexOf("/temp/"))));
		assertTrue(csv.contains("name") && csv.contains(renamed) && csv.contains(b) && csv.contains(copy) && !csv.contains("Everyone"), csv);

		List<String> ids = names(json(ok(admin.get("/dao/listFull/Group?filter=" + all))).getAsJsonObject().getAsJsonArray("items"), "groupId");
		// Exactly three groups must match here: the renamed a, b and the imported copy.
		assertEquals(3, ids.size());
		for (String id : ids) {
			assertEquals("true", ok(admin.post("/dao/remove/Group/" + id, null)));
			// Removal answers the text true, and get on a removed id answers 204 with no body.
			assertEquals(204, admin.get("/dao/get/Group/" + id).statusCode());
		}
	}

	/**
	 * Three queues are made and the admin gets QUEUE_TAKE on a and b only. A page of one, ordered
	 * by name, must hold a, and the total must be 2, so the total counts only the queues that pass
	 * the permission check.
	 */
	@Test
	void aPageOfASecuredEntityHoldsTheLimitAndTheTotal() {
		String q = unique("wt-queue-");
		List<String> ids = new ArrayList<>();
		for (String n : new String[] {"a", "b", "c"}) {
			ids.add(json(ok(admin.post("/dao/create/QueueConfig", "{\"name\":\"" + q + n + "\",\"query\":\"FROM System WHERE filename = 'none'\",\"size\":\"5\",\"timeout\":\"10\"}")))
					.getAsJsonObject().get("queueId").getAsString());
			if (!n.equals("c")) // c stays without the Administrator's QUEUE_TAKE
				ok(admin.post("/dao/create/PermissionMapping", "{\"objectName\":\"queue\",\"objectId\":\"" + ids.get(ids.size() - 1) + "\",\"user\":\"Administrator\",\"permission\":\"QUEUE_TAKE\"}"));
		}
		// queues are filtered on the user's permission after the query: the page is cut from what passes
		String all = Http.enc("[{\"field\":\"name\",\"value\":\"" + q + "*\"}]");
		JsonObject page = json(ok(admin.get("/dao/listFull/QueueConfig?start=0&limit=1&orderBy=name&filter=" + all))).getAsJsonObject();
		assertEquals(List.of(q + "a"), names(page.getAsJsonArray("items"), "name"));
		assertEquals(2, page.get("total").getAsInt());
		for (String id : ids)
			ok(admin.post("/dao/remove/QueueConfig/" + id, null));
	}

	/**
	 * The stored hash is read from the database so the CSV can be checked for it directly, besides
	 * checking the header for a password column at the start or in the middle.
	 */
	@Test
	void theCsvExportOfUsersLeavesOutTheirPasswords() {
		String hash = RunningServer.one("SELECT password FROM users WHERE name = ?", portal).toString();
		String url = ok(admin.get("/dao/export/User?filter=" + Http.enc("[{\"field\":\"name\",\"value\":\"" + portal + "\"}]")));
		String csv = ok(admin.get(url.substring(url.indexOf("/temp/"))));
		assertTrue(csv.contains(portal) && !csv.contains(hash) && !csv.startsWith("password,") && !csv.contains(",password,"), csv);
	}

	/**
	 * Permissions are sent as a comma string and come back as a JSON array in that order.
	 */
	@Test
	void aRoleIsCreatedWithItsPermissions() {
		String r = unique("wt-role-");
		JsonObject role = json(ok(admin.post("/dao/create/Role", "{\"name\":\"" + r + "\",\"permissions\":\"READ,WRITE\"}"))).getAsJsonObject();
		assertEquals(List.of("READ", "WRITE"), names(role.getAsJsonArray("permissions"), null));
		// a page of one role holds it with all its permissions (each permission was a row that the limit counted)
		String one = Http.enc("[{\"field\":\"name\",\"value\":\"" + r + "\"}]");
		JsonObject page = json(ok(admin.get("/dao/listFull/Role?start=0&limit=1&filter=" + one))).getAsJsonObject();
		assertEquals(List.of("READ", "WRITE"), names(page.getAsJsonArray("items").get(0).getAsJsonObject().getAsJsonArray("permissions"), null));
		ok(admin.post("/dao/remove/Role/" + role.get("roleId").getAsString(), null));
	}

	/**
	 * Grants a role on a folder through a group mapping and puts the shared user in that group.
	 * Removing the role must be refused while the mapping exists and must succeed once the group
	 * is removed.
	 */
	@Test
	void aRoleAFolderMappingGrantsStaysWhileTheMappingDoes() {
		String r = unique("wt-used-"), folder = "System/" + r, has = "/party/hasPermission/READ/" + Http.enc(folder);
		// A PUT with an empty body makes the folder System/<name> and must answer 204.
		assertEquals(204, admin.put("/public/node/" + folder, new byte[0], "text/plain").statusCode());
		String role = json(ok(admin.post("/dao/create/Role", "{\"name\":\"" + r + "\",\"permissions\":\"READ,SEE\"}"))).getAsJsonObject().get("roleId").getAsString();
		String group = json(ok(admin.post("/dao/create/Group", "{\"name\":\"" + r + "\"}"))).getAsJsonObject().get("groupId").getAsString();
		// The mapping names the group and the role by name, not by id.
		ok(admin.post("/dao/create/PermissionMapping", "{\"objectName\":\"node\",\"objectId\":\"" + folder + "\",\"group\":\"" + r + "\",\"role\":\"" + r + "\"}"));
		ok(admin.post("/dao/action/User/addUserToGroup", "{\"user\":\"" + portal + "\",\"group\":\"" + r + "\"}"));
		Http member = new Http().login(portal, "Secret-123");
		assertEquals("true", ok(member.get(has)));
		// No ok() here, since a refusal is expected; the permission check after it shows the role
		// was kept.
		admin.post("/dao/remove/Role/" + role, null); // refused: the group's mapping grants it
		assertEquals("true", ok(member.get(has)));
		ok(admin.get("/dao/list/PermissionMapping"));
		ok(admin.post("/dao/remove/Group/" + group, null));
		assertEquals("true", ok(admin.post("/dao/remove/Role/" + role, null)));
	}

	/**
	 * A user made without a userType or password is deactivated and activated again; then the
	 * Everyone listing is checked, and a rename is done whose old login must still log in.
	 */
	@Test
	void userActionsAndGroupMembers() {
		String full = unique("wt-full-");
		JsonObject u = json(ok(admin.post("/dao/create/User", "{\"name\":\"" + full + "\",\"login\":\"" + full + "\"}"))).getAsJsonObject();
		String id = u.get("userId").getAsString();
		try {
			// Deactivation needs a reassignTo user, Administrator here.
			ok(admin.post("/dao/action/User/deactivate", "{\"user\":\"" + full + "\",\"reassignTo\":\"Administrator\"}"));
			assertFalse(json(ok(admin.get("/dao/get/User/" + id))).getAsJsonObject().get("active").getAsBoolean());
			ok(admin.post("/dao/action/User/activate", "{\"user\":\"" + full + "\"}"));
			JsonObject back = json(ok(admin.get("/dao/get/User/" + id))).getAsJsonObject();
			assertTrue(back.get("active").getAsBoolean());
			// Get must not expose the password field.
			assertNull(back.get("password"));
		} finally {
			ok(admin.post("/dao/remove/User/" + id, null));
		}
		List<String> everyone = names(json(ok(admin.get("/group/members/Everyone"))).getAsJsonArray(), null);
		assertTrue(everyone.contains("Administrator"), everyone.toString());
		// Comparing the list size with its set size fails if any member is listed twice.
		assertEquals(new HashSet<>(everyone).size(), everyone.size(), "each member once: " + everyone);
		// The group is named in lower case here, and the query admin must narrow the members to
		// Administrator alone.
		assertEquals(List.of("Administrator"), names(json(ok(admin.get("/group/members/everyone?query=admin"))).getAsJsonArray(), null));

		// a renamed user keeps its login, which the old account's name must not shadow (a SHARE user takes no seat)
		String old = unique("wt-ren-");
		ok(admin.post("/dao/create/User", "{\"name\":\"" + old + "\",\"login\":\"" + old + "\",\"password\":\"Secret-123\",\"userType\":\"SHARE\"}"));
		Object hash = RunningServer.one("SELECT password FROM users WHERE name = ?", old);
		// rename waits until the new account's permissions (moved from the old one) are seen
		ok(admin.post("/dao/create/PermissionMapping", "{\"objectName\":\"node\",\"objectId\":\"System\",\"user\":\"" + old + "\",\"permission\":\"READ\"}"));
		ok(admin.post("/dao/action/User/rename", "{\"user\":\"" + old + "\",\"toName\":\"" + old + "r\"}"));
		RunningServer.sql("UPDATE users SET password = ? WHERE name = ?", hash, old + "r"); // the new account's password is generated
		// The check uses the old login, not the new name, with the password whose hash was moved
		// onto the renamed account.
		assertEquals("true", ok(admin.post("/party/authenticate", "{\"login\":\"" + old + "\",\"password\":\"Secret-123\"}")));
	}

	/**
	 * The name is matched with its quotes, so a longer name that starts with it does not count.
	 * The test polls until the user shows among Everyone's members, then until it is gone after
	 * deactivation.
	 */
	@Test
	void aNewUserIsListedInEveryoneUntilDeactivated() {
		String share = unique("wt-every-"), quoted = "\"" + share + "\"";
		String id = json(ok(admin.post("/dao/create/User", "{\"name\":\"" + share + "\",\"login\":\"" + share + "\",\"userType\":\"SHARE\"}"))).getAsJsonObject().get("userId").getAsString();
		try {
			RunningServer.poll(() -> admin.get("/group/members/Everyone").body().contains(quoted));
			ok(admin.post("/dao/action/User/deactivate", "{\"user\":\"" + share + "\",\"reassignTo\":\"Administrator\"}"));
			RunningServer.poll(() -> !admin.get("/group/members/Everyone").body().contains(quoted));
		} finally {
			ok(admin.post("/dao/remove/User/" + id, null));
		}
	}

	/**
	 * The old email is searched only after the new one is seen, so the index has already handled
	 * the update when the absence is checked.
	 */
	@Test
	void aContactIsNoLongerFoundByTheEmailItChanged() {
		String c = unique("wt-contact-"), old = c + "@old.org";
		String id = json(ok(admin.post("/dao/create/Contact", "{\"name\":\"" + c + "\",\"email\":\"" + old + "\"}"))).getAsJsonObject().get("contactId").getAsString();
		RunningServer.poll(() -> admin.get("/party/queryContacts?filter=" + old).body().contains(old));
		ok(admin.post("/dao/update/Contact/" + id, "{\"email\":\"" + c + "@new.org\"}"));
		RunningServer.poll(() -> admin.get("/party/queryContacts?filter=" + c).body().contains(c + "@new.org"));
		assertFalse(admin.get("/party/queryContacts?filter=" + old).body().contains(old));
		ok(admin.post("/dao/remove/Contact/" + id, null));
	}

	/**
	 * The email x.co begins the other contact's x.co.za. A search for the shorter address must
	 * still find the co contact, matched by its quoted name.
	 */
	@Test
	void aContactIsFoundByAnEmailThatBeginsAnotherContactsEmail() {
		String c = unique("wt-prefix-"), longer = json(ok(admin.post("/dao/create/Contact", "{\"name\":\"" + c + "za\",\"email\":\"" + c + "@x.co.za\"}"))).getAsJsonObject().get("contactId").getAsString();
		String id = json(ok(admin.post("/dao/create/Contact", "{\"name\":\"" + c + "co\",\"email\":\"" + c + "@x.co\"}"))).getAsJsonObject().get("contactId").getAsString();
		try {
			RunningServer.poll(() -> admin.get("/party/queryContacts?filter=" + c + "@x.co").body().contains("\"" + c + "co\""));
		} finally {
			ok(admin.post("/dao/remove/Contact/" + id, null));
			ok(admin.post("/dao/remove/Contact/" + longer, null));
		}
	}

	/**
	 * A reader thread keeps asking for the shared user's current groups while the admin adds the
	 * user to 30 new groups. Every non-200 answer is recorded, and none may occur.
	 */
	@Test
	void theCurrentGroupsAnswerWhileTheUsersMembershipsChange() throws InterruptedException {
		String g = unique("wt-current-");
		Http member = new Http().login(portal, "Secret-123");
		// refused is written by the reader thread and read by the main thread.
		List<String> ids = new ArrayList<>(), refused = Collections.synchronizedList(new ArrayList<>());
		// Stops the reader loop. The AtomicBoolean makes the main thread's set(false) visible to
		// the reader.
		AtomicBoolean adding = new AtomicBoolean(true);
		Thread reader = new Thread(() -> {
			while (adding.get()) {
				HttpResponse<String> r = member.get("/party/currentGroups");
				if (r.statusCode() != 200) refused.add(r.statusCode() + " " + r.body());
			}
		});
		reader.start();
		try {
			for (int i = 0; i < 30; i++) {
				ids.add(json(ok(admin.post("/dao/create/Group", "{\"name\":\"" + g + i + "\"}"))).getAsJsonObject().get("groupId").getAsString());
				ok(admin.post("/dao/action/User/addUserToGroup", "{\"user\":\"" + portal + "\",\"group\":\"" + g + i + "\"}"));
			}
			// Waits until the last group, number 29, is seen by the member, so the reader runs
			// across all the additions.
			RunningServer.poll(() -> member.get("/party/currentGroups").body().contains("\"" + g + "29\""));
		} finally {
			// The reader is stopped and joined before the groups are removed, which keeps removals
			// out of the checked window. join also ensures refused is complete before the
			// assertion.
			adding.set(false);
			reader.join();
			for (String id : ids)
				ok(admin.post("/dao/remove/Group/" + id, null));
		}
		assertEquals(List.of(), refused);
	}

	/**
	 * Adding the same membership twice and removing it once must leave the member list as the
	 * empty JSON array [].
	 */
	@Test
	void aMemberAddedTwiceIsGoneOnceRemoved() {
		String g = unique("wt-twice-"), member = "{\"user\":\"" + portal + "\",\"group\":\"" + g + "\"}";
		String id = json(ok(admin.post("/dao/create/Group", "{\"name\":\"" + g + "\"}"))).getAsJsonObject().get("groupId").getAsString();
		ok(admin.post("/dao/action/User/addUserToGroup", member));
		// Waiting until the first add is seen makes the second add meet an existing membership.
		RunningServer.poll(() -> admin.get("/group/members/" + g).body().contains(portal));
		ok(admin.post("/dao/action/User/addUserToGroup", member));
		ok(admin.post("/dao/action/User/removeUserFromGroup", member));
		RunningServer.poll(() -> admin.get("/group/members/" + g).body().equals("[]"));
		ok(admin.post("/dao/remove/Group/" + id, null));
	}

	/**
	 * Saves a Groovy script under System/scripts that resolves the user and sets its groups to gb
	 * only, then runs it through /js/execute. The user must move from g to gb and stay in Everyone
	 * exactly once, counted in the user_group rows.
	 */
	@Test
	void aScriptSettingAUsersGroupsKeepsHimInEveryone() {
		// The script name drops the dashes: a g of wt-set-abc gives setwtsetabc.
		String g = unique("wt-set-"), u = g + "u", script = "set" + g.replace("-", "");
		String a = json(ok(admin.post("/dao/create/Group", "{\"name\":\"" + g + "\"}"))).getAsJsonObject().get("groupId").getAsString();
		String b = json(ok(admin.post("/dao/create/Group", "{\"name\":\"" + g + "b\"}"))).getAsJsonObject().get("groupId").getAsString();
		String id = json(ok(admin.post("/dao/create/User", "{\"name\":\"" + u + "\",\"login\":\"" + u + "\",\"userType\":\"SHARE\",\"addToGroup\":\"" + g + "\"}")))
				.getAsJsonObject().get("userId").getAsString();
		ok(admin.put("/public/file/System/scripts/" + script + ".groovy", ("def set() { def k = com.dorsatec.kernel.Kernel\n"
				+ " k.get(com.dorsatec.Session).getUserModel(k.get(com.dorsatec.kernel.db.DbManager).resolve(com.dorsatec.data.party.User, '" + u + "'))"
				+ ".groups().modifyGroups('" + g + "b') }").getBytes(), "text/plain"));
		// Run until the answer reports g removed and gb added.
		RunningServer.poll(() -> admin.get("/js/execute/set/" + script).body().contains("Removed: " + g + " Added: " + g + "b"));
		RunningServer.poll(() -> admin.get("/group/members/" + g + "b").body().contains(u) && !admin.get("/group/members/" + g).body().contains(u));
		// COUNT(*) can come back as different Number types depending on the database, so it is
		// read through longValue().
		assertEquals(1L, ((Number) RunningServer.one("SELECT COUNT(*) FROM user_group ug JOIN groups g ON g.groupId = ug.groupId WHERE g.name = 'Everyone' AND ug.userId = ?", id)).longValue());
		for (String remove : new String[] {"User/" + id, "Group/" + a, "Group/" + b})
			ok(admin.post("/dao/remove/" + remove, null));
	}

	/**
	 * copyFromUser makes a new user from the shared one, and the copy must be listed in the group
	 * the shared user is in. For removal the copy's id is looked up by name through /dao/resolve.
	 */
	@Test
	void aCopiedUserIsListedInTheGroupsItCopied() {
		String g = unique("wt-copy-"), copy = g + "u";
		String id = json(ok(admin.post("/dao/create/Group", "{\"name\":\"" + g + "\"}"))).getAsJsonObject().get("groupId").getAsString();
		ok(admin.post("/dao/action/User/addUserToGroup", "{\"user\":\"" + portal + "\",\"group\":\"" + g + "\"}"));
		ok(admin.post("/dao/action/User/copyFromUser", "{\"user\":\"" + portal + "\",\"name\":\"" + copy + "\"}"));
		try {
			RunningServer.poll(() -> admin.get("/group/members/" + g).body().contains(copy));
		} finally {
			ok(admin.post("/dao/remove/User/" + json(ok(admin.get("/dao/resolve/User/" + copy))).getAsJsonObject().get("userId").getAsString(), null));
			ok(admin.post("/dao/remove/Group/" + id, null));
		}
	}

	/**
	 * Two SHARE users join a group, and cy is deactivated. cy must leave the search, stay out
	 * after an edit, and leave the group when removed, so that only ben is left.
	 */
	@Test
	void anEditedInactiveUserStaysOutOfSearchAndARemovedOneLeavesItsGroups() throws InterruptedException {
		// id ends up as cy's id, because the loop overwrites it and cy comes last.
		String g = unique("wt-alpha-"), ben = unique("wt-ben-"), cy = unique("wt-cy-"), id = null, query = "/party/query?partyType=user,share&query=" + cy;
		String gid = json(ok(admin.post("/dao/create/Group", "{\"name\":\"" + g + "\"}"))).getAsJsonObject().get("groupId").getAsString();
		for (String u : new String[] {ben, cy}) {
			id = json(ok(admin.post("/dao/create/User", "{\"name\":\"" + u + "\",\"login\":\"" + u + "\",\"userType\":\"SHARE\"}"))).getAsJsonObject().get("userId").getAsString();
			ok(admin.post("/dao/action/User/addUserToGroup", "{\"user\":\"" + u + "\",\"group\":\"" + g + "\"}"));
		}
		RunningServer.poll(() -> admin.get("/group/members/" + g).body().contains(cy) && admin.get(query).body().contains(cy));
		ok(admin.post("/dao/action/User/deactivate", "{\"user\":\"" + cy + "\",\"reassignTo\":\"Administrator\"}"));
		RunningServer.poll(() -> !admin.get(query).body().contains(cy));
		// Any update of the inactive user, here its mobile, must not put it back into the search.
		ok(admin.post("/dao/update/User/" + id, "{\"mobile\":\"0821234567\"}"));
		Thread.sleep(1000); // the search hears of the update asynchronously
		assertFalse(admin.get(query).body().contains(cy), "an inactive user stays out until activated");
		ok(admin.post("/dao/remove/User/" + id, null));
		// The member list must be exactly ben's name in a JSON array.
		RunningServer.poll(() -> admin.get("/group/members/" + g).body().equals("[\"" + ben + "\"]"));
		ok(admin.post("/dao/remove/User/" + json(ok(admin.get("/dao/resolve/User/" + ben))).getAsJsonObject().get("userId").getAsString(), null));
		ok(admin.post("/dao/remove/Group/" + gid, null));
	}

	/**
	 * Renaming a group by id must keep its members under the new name.
	 */
	@Test
	void aRenamedGroupKeepsItsMembers() {
		String g = unique("wt-ren-");
		String id = json(ok(admin.post("/dao/create/Group", "{\"name\":\"" + g + "\"}"))).getAsJsonObject().get("groupId").getAsString();
		ok(admin.post("/dao/action/User/addUserToGroup", "{\"user\":\"" + portal + "\",\"group\":\"" + g + "\"}"));
		RunningServer.poll(() -> admin.get("/group/members/" + g).body().contains(portal));
		ok(admin.post("/dao/update/Group/" + id, "{\"name\":\"" + g + "b\"}"));
		RunningServer.poll(() -> admin.get("/group/members/" + g + "b").body().contains(portal));
		ok(admin.post("/dao/remove/Group/" + id, null));
	}

	/**
	 * The shared user's own session must list the group before the group is removed, so the
	 * removal hits a group that the session already holds.
	 */
	@Test
	void aRemovedGroupLeavesNoMembers() {
		String g = unique("wt-gone-"), create = "{\"name\":\"" + g + "\"}";
		String id = json(ok(admin.post("/dao/create/Group", create))).getAsJsonObject().get("groupId").getAsString();
		ok(admin.post("/dao/action/User/addUserToGroup", "{\"user\":\"" + portal + "\",\"group\":\"" + g + "\"}"));
		Http p = new Http().login(portal, "Secret-123");
		RunningServer.poll(() -> p.get("/party/currentGroups").body().contains(g));
		ok(admin.post("/dao/remove/Group/" + id, null));
		// a new group of the same name has no members, and the member's groups hold no removed one (null)
		id = json(ok(admin.post("/dao/create/Group", create))).getAsJsonObject().get("groupId").getAsString();
		RunningServer.poll(() -> admin.get("/group/members/" + g).body().equals("[]") && !p.get("/party/currentGroups").body().contains("null"));
		ok(admin.post("/dao/remove/Group/" + id, null));
	}

	/**
	 * In Read Only mode a create answers 500 naming the mode and stores nothing; in Maintenance
	 * mode even an anonymous ping answers 500. Normal mode is put back in finally.
	 */
	@Test
	void systemModes() {
		String name = unique("wt-mode-");
		try {
			ok(admin.post("/system/changeMode/Read%20Only", null));
			HttpResponse<String> refused = admin.post("/dao/create/Group", "{\"name\":\"" + name + "\"}");
			assertEquals(500, refused.statusCode());
			assertTrue(refused.body().contains("Read Only"), refused.body());
			// get takes the name here instead of an id, and 204 shows that nothing was stored.
			assertEquals(204, admin.get("/dao/get/Group/" + name).statusCode());
			ok(admin.post("/system/changeMode/Maintenance", null));
			HttpResponse<String> ping = new Http().get("/ping");
			assertEquals(500, ping.statusCode());
			assertTrue(ping.body().contains("maintenance mode"), ping.body());
		} finally {
			ok(admin.post("/system/changeMode/Normal", null));
		}
		// Back in Normal mode ping answers again, and the same group name can be created and
		// removed.
		assertTrue(ok(new Http().get("/ping")).startsWith("pong"));
		String id = json(ok(admin.post("/dao/create/Group", "{\"name\":\"" + name + "\"}"))).getAsJsonObject().get("groupId").getAsString();
		assertEquals("true", ok(admin.post("/dao/remove/Group/" + id, null)));
	}
}
