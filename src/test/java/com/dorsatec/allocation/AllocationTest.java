/*
 * Exercises actions, inbox allocation with session notification, and queues on documents that a
 * workflow's form places in a folder, all through a running server. The setUp method creates the
 * folder System/WF, a portal user BOB with a password, a share user SUE, READ mappings on the
 * folder, and a workflow whose XML leads start to form to task to end. It then polls until the
 * task is served. Tests create documents with start, which runs the form action, and read the
 * current holder with holder. Every name carries the suffix U, so repeated runs on one database
 * don't collide. The tearDown method deactivates BOB.
 */
package com.dorsatec.allocation;

import static com.dorsatec.RunningServer.one;
import static com.dorsatec.RunningServer.poll;
import static com.dorsatec.RunningServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsatec.Http;
import com.dorsatec.RunningServer;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.remote.RemoteSessionImpl;
import com.dorsatec.rule.RuleManager;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Actions, allocation to a user's inbox with its session told, and queues, on documents waiting in a task of a
 * workflow inserted behind the trial's licence check.
 */
class AllocationTest {
	/**
	 * The bob client only logs in once setUp has created its user.
	 */
	static final Http admin = new Http(), bob = new Http();
	/**
	 * The result is always a six-digit string: a remainder of 23456, for instance, gives "123456".
	 */
	static final String U = "" + (100000 + System.nanoTime() % 900000);
	static final String WF = "al" + U, BOB = "bob" + U, SUE = "sue" + U;

	@BeforeAll
	static void setUp() {
		RunningServer.start();
		admin.login("Administrator", "");
		// An empty PUT under /public/node creates the folder; later steps find it by name to get
		// its nodeId.
		admin.put("/public/node/System/" + WF, new byte[0], "text/plain");
		// a portal user takes half the trial's one licence: deactivated again after the class
		admin.post("/dao/create/User", "{\"name\":\"" + BOB + "\",\"login\":\"" + BOB + "\",\"userType\":\"PORTAL\",\"password\":\"pw" + U + "\",\"email\":\"b" + U + "@x.org\"}");
		admin.post("/dao/create/User", "{\"name\":\"" + SUE + "\",\"login\":\"" + SUE + "\",\"userType\":\"SHARE\",\"email\":\"s" + U + "@x.org\"}");
		for (String user : new String[] {BOB, SUE})
			admin.post("/dao/create/PermissionMapping", "{\"objectName\":\"node\",\"objectId\":\"" + one("SELECT nodeId FROM node WHERE name = ?", WF)
					+ "\",\"user\":\"" + user + "\",\"permission\":\"READ\"}");
		bob.login(BOB, "pw" + U);
		sql("INSERT INTO workflow (name) VALUES (?)", WF);
		// %1$s is U in the element ids and %2$s is WF. The form id new+U is the one start runs as
		// the action workflow:WF:newU, and its node attribute places new documents in the folder.
		String xml = ("<workflow><start id='start%1$s'/><form id='new%1$s' label='New' node='System/%2$s'/><task id='task%1$s' label='Work'/>"
				+ "<end id='end%1$s'/><edge from='start%1$s' to='new%1$s'/><edge from='new%1$s' to='task%1$s'/><edge from='task%1$s' to='end%1$s'/>"
				+ "</workflow>").formatted(U, WF);
		admin.put("/public/file/System/workflow/" + WF + ".xml", xml.getBytes(StandardCharsets.UTF_8), "text/xml");
		// The uploaded XML is loaded asynchronously, so the test polls until the task node is
		// served.
		poll(() -> admin.get("/workflow/nodeById/task" + U).body().contains("Work"));
	}

	@AfterAll
	static void tearDown() {
		// Only BOB is deactivated here; the other users made by the tests stay active.
		sql("UPDATE users SET active = 0 WHERE name = ?", BOB);
	}

	@Test
	void actionsAreListedCheckedAndRefusedByTheirPermissions() {
		String a = start("list"), b = start("list2");
		assertTrue(admin.get("/action/list").body().contains("\"bulk_reassign\""));
		assertTrue(admin.get("/action/canExecute/" + a).body().contains("\"reassign\""));
		// reassign may not run over several documents at once from the menu
		assertFalse(admin.get("/action/canExecute/" + a + "," + b).body().contains("\"reassign\""));
		// bob has no WORKFLOW_ADMIN: not offered, and refused when asked; nor for the bulk action
		assertFalse(bob.get("/action/canExecute/" + a).body().contains("reassign"));
		assertNotEquals(200, bob.post("/action/execute/reassign", "{\"docId\":\"" + a + "\",\"parties\":\"" + SUE + "\"}").statusCode());
		assertFalse(bob.get("/action/list").body().contains("bulk_reassign"));
		// An unknown action name is also refused.
		assertNotEquals(200, admin.post("/action/execute/nosuch", "{}").statusCode());
		// a document in no workflow can't be reassigned
		admin.put("/public/file/System/" + WF + "/loose.txt", "x".getBytes(), "text/plain");
		assertNotEquals(200, admin.post("/action/execute/reassign", "{\"docId\":\"" + one("SELECT docId FROM document WHERE filename = 'loose.txt' AND nodeId = (SELECT nodeId FROM node WHERE name = ?)", WF) + "\",\"parties\":\"" + SUE + "\"}").statusCode());
	}

	@Test
	void reassignedDocumentsReachTheInboxAndTheSession() {
		String a = start("r1"), b = start("r2");
		// An empty body means no update is pending for bob's session.
		assertEquals("", bob.get("/updates/get").body());
		HttpResponse<String> r = admin.post("/action/execute/reassign", "{\"docId\":\"" + a + "," + b + "\",\"parties\":\"" + BOB + "\",\"instruction\":\"please\"}");
		assertEquals(200, r.statusCode(), r.body());
		// The notification arrives asynchronously, so the test polls for it.
		poll(() -> "mydocs-new-items".equals(bob.get("/updates/get").body()));
		// reading clears it (each of the two allocations may raise it once)
		poll(() -> "".equals(bob.get("/updates/get").body()));
		String inbox = bob.get("/user/inbox").body();
		assertTrue(inbox.contains("\"docId\":" + a) && inbox.contains("\"docId\":" + b) && inbox.contains("\"comment\":\"please\""), inbox);
		assertTrue(inbox.contains("\"group\":\"System\""), inbox);
		assertTrue(bob.get("/user/inbox?grouping=DATE").body().contains("\"group\":\"Today\""));
		assertTrue(bob.get("/user/inbox?filter=UNREAD").body().contains("\"docId\":" + a));
		// Takes the id of a's current allocation; marking it read answers 204 with no content.
		String alloc = "" + one("SELECT allocationId FROM document_allocation WHERE docId = ? AND isCurrent = 1", a);
		HttpResponse<String> read = bob.post("/user/readItem/" + alloc, null);
		assertEquals(204, read.statusCode(), alloc + read.body());
		String unread = bob.get("/user/inbox?filter=UNREAD").body();
		// The trailing comma stops a from matching as a prefix of b: with a = 12 and b = 123,
		// "docId":12 alone would match b.
		assertFalse(unread.contains("\"docId\":" + a + ","), unread);
		assertTrue(unread.contains("\"docId\":" + b), unread);
	}

	@Test
	void theRemovedHolderIsTheUserOfItsUnallocateEvent() {
		// a document held by two, one of them deactivated: its unallocate event names that one, not the holders left
		String group = "h" + U, left = "left" + U, type = "UNALLOC" + U;
		admin.post("/dao/create/User", "{\"name\":\"" + left + "\",\"login\":\"" + left + "\",\"userType\":\"SHARE\",\"email\":\"l" + U + "@x.org\"}");
		admin.post("/dao/create/Group", "{\"name\":\"" + group + "\"}");
		admin.post("/dao/create/PermissionMapping", "{\"objectName\":\"node\",\"objectId\":\"" + one("SELECT nodeId FROM node WHERE name = ?", WF)
				+ "\",\"user\":\"" + left + "\",\"permission\":\"READ\"}");
		for (String user : new String[] {SUE, left})
			admin.post("/dao/action/User/addUserToGroup", "{\"user\":\"" + user + "\",\"group\":\"" + group + "\"}");
		// The addAudit rule fires on Document.unallocate, but only for unalloc.txt through its
		// filter, so other documents' unallocations add no rows. It runs synchronously, so the row
		// can be checked right after the deactivate call without polling.
		HttpResponse<String> rule = admin.post("/dao/create/RuleApplication", "{\"rule\":\"addAudit\",\"node\":\"" + one("SELECT nodeId FROM node WHERE name = ?", WF)
				+ "\",\"async\":\"false\",\"events\":\"Document.unallocate\",\"properties\":\"{\\\"audit\\\":\\\"" + type + "\\\",\\\"description\\\":\\\"${user}\\\",\\\"filter\\\":\\\"filename = 'unalloc.txt'\\\"}\"}");
		assertEquals(200, rule.statusCode(), rule.body());
		poll(() -> Kernel.get(RuleManager.class).getAppliedRules("System/" + WF).contains("addAudit"));
		// The user parameter allocates the upload to the group's members, SUE and left, and the
		// response body is the new docId.
		String doc = admin.put("/public/file/System/" + WF + "/unalloc.txt?user=" + group, "x".getBytes(), "text/plain").body();
		assertEquals(200, admin.post("/dao/action/User/deactivate", "{\"user\":\"" + left + "\",\"reassignTo\":\"Administrator\"}").statusCode());
		// Deactivating left with reassignTo drops it as a holder, and the audit row of this type
		// for the document must name left.
		assertEquals(left, one("SELECT audit FROM document_audit WHERE docId = ? AND auditTypeId = ?", doc, type));
	}

	@Test
	void aRemoteSessionReassignsWithItsInstruction() {
		// the remote client logs in by password: a share user (no licence seat) allowed to reassign here, deactivated again after
		String a = start("remote"), rem = "rem" + U;
		admin.post("/dao/create/User", "{\"name\":\"" + rem + "\",\"login\":\"" + rem + "\",\"userType\":\"SHARE\",\"password\":\"pw" + U + "\",\"email\":\"r" + U + "@x.org\"}");
		admin.post("/dao/create/PermissionMapping", "{\"objectName\":\"node\",\"objectId\":\"" + one("SELECT nodeId FROM node WHERE name = ?", WF)
				+ "\",\"user\":\"" + rem + "\",\"role\":\"Full Control\"}");
		// A global mapping on objectId 0 grants WORKFLOW_ADMIN, which reassign needs, as the test
		// of bob's refusal shows.
		admin.post("/dao/create/PermissionMapping", "{\"objectName\":\"global\",\"objectId\":\"0\",\"user\":\"" + rem + "\",\"permission\":\"WORKFLOW_ADMIN\"}");
		try {
			// The remote session logs in over HTTP on the test server's port with rem's password.
			// Its instruction is expected as the comment of the new current allocation.
			new RemoteSessionImpl("http://127.0.0.1:" + RunningServer.httpPort, rem, "pw" + U).getDocument(Long.parseLong(a)).workflow()
					.reassignDocToParties(SUE, "from afar");
			// The reassignment is awaited by polling, because it may land after the call returns.
			poll(() -> SUE.equals(holder(a)));
			assertEquals("from afar", one("SELECT comment FROM document_allocation WHERE docId = ? AND isCurrent = 1", a));
		} finally {
			// Deactivates rem even if the test fails.
			sql("UPDATE users SET active = 0 WHERE name = ?", rem);
		}
	}

	@Test
	void bulkReassignMovesEveryDocumentTheQueryFinds() {
		String a = start("bulk1"), b = start("bulk2");
		// The documents named bulk1.txt and bulk2.txt both match LIKE 'bulk%', so both must move
		// to SUE.
		HttpResponse<String> r = admin.post("/action/execute/bulk_reassign", "{\"query\":\"FROM System/" + WF + " WHERE filename LIKE 'bulk%'\",\"parties\":\"" + SUE + "\"}");
		assertEquals(200, r.statusCode(), r.body());
		poll(() -> SUE.equals(holder(a)) && SUE.equals(holder(b)));
		// Without a query, bulk_reassign is refused.
		assertNotEquals(200, admin.post("/action/execute/bulk_reassign", "{\"parties\":\"" + SUE + "\"}").statusCode());
		// a form upload is read as the action's params, and answered as HTML
		String form = "--b\r\nContent-Disposition: form-data; name=\"query\"\r\n\r\nFROM System/" + WF + " WHERE filename = 'none'\r\n--b--\r\n";
		// The query matches no file, yet the run is answered with the body complete.
		assertEquals("complete", admin.send(HttpRequest.newBuilder(Http.uri("/action/execute/bulk_reassign"))
				.header("Content-Type", "multipart/form-data; boundary=b").POST(HttpRequest.BodyPublishers.ofString(form))).body());
	}

	@Test
	void queuesHandOutDocumentsAndReportWhatWasTaken() {
		String q = "q" + U;
		start("q1");
		start("q2");
		// The queue's query matches the two documents named q1.txt and q2.txt.
		admin.post("/dao/create/QueueConfig", "{\"name\":\"" + q + "\",\"query\":\"FROM System/" + WF + " WHERE filename LIKE 'q%'\",\"size\":\"5\",\"timeout\":\"10\"}");
		Object queueId = one("SELECT queueId FROM queue_config WHERE name = ?", q);
		admin.post("/dao/create/PermissionMapping", "{\"objectName\":\"queue\",\"objectId\":\"" + queueId + "\",\"user\":\"Administrator\",\"permission\":\"QUEUE_TAKE\"}");
		// Queues are listed with their count in brackets, here q plus " (2)", and the count is
		// polled because it is updated asynchronously.
		poll(() -> admin.get("/queue/list").body().contains(q + " (2)"));
		// Bob has no QUEUE_TAKE mapping on this queue, so it isn't listed for him.
		assertFalse(bob.get("/queue/list").body().contains(q));
		assertEquals("2", admin.get("/queue/" + q + "/size").body());
		// A queue appears in the QUEUE-filtered inbox under a negated id: queueId 7 shows as docId
		// -7.
		assertTrue(admin.get("/user/inbox?filter=QUEUE").body().contains("\"docId\":-" + queueId));
		// The queue is taken by its listed label, count included, with the space sent as %20.
		HttpResponse<String> taken = admin.get("/queue/take/" + q + "%20(2)");
		assertEquals(200, taken.statusCode(), taken.body());
		assertTrue(taken.body().contains("\"filename\":\"q"), taken.body());
		// A single take writes exactly one history row.
		assertEquals(1L, ((Number) one("SELECT COUNT(*) FROM queue_history WHERE queueId = ?", queueId)).longValue());
		assertNotEquals(200, admin.get("/queue/take/nosuch" + U).statusCode());

		assertEquals(200, admin.post("/dao/update/QueueConfig/" + queueId, "{\"properties\":\"{\\\"aggregate\\\":\\\"hourly\\\",\\\"sla\\\":\\\"3600\\\"}\"}").statusCode());
		QueueService queues = Kernel.get(QueueService.class);
		// Calls start and then the hourly aggregation directly, in a nested transaction, rather
		// than waiting for a scheduler.
		TxTemplate.executeInNestedTx(db -> {
			queues.start();
			queues.doHourlyAggregation();
			return null;
		});
		// The aggregate row with a null userId holds the count taken from the queue; one take
		// gives 1.
		assertEquals(1L, ((Number) one("SELECT takenCount FROM queue_history_aggregate WHERE queueId = ? AND userId IS NULL", queueId)).longValue());

		String day = LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
		// the data source sums each stored row of the queue once, whatever the number of the queue's properties (two here)
		Object stored = one("SELECT SUM(takenCount) FROM queue_history_aggregate WHERE queueId = ?", queueId);
		// The PQL answer's first cell must equal the sum read straight from the table.
		HttpResponse<String> summary = admin.get("/document/pql?query=" + Http.enc("SELECT taken FROM queue WHERE queue = '" + q + "'"));
		assertTrue(summary.body().contains("[[\"" + stored + "\""), stored + " " + summary.body());
		// Each chart is asked for today only, hour by hour. Bytes 1 to 3 of a PNG file are the
		// ASCII letters PNG.
		for (String chart : new String[] {"size", "processed", "performance"}) {
			HttpResponse<byte[]> png = admin.bytes("/charts/queue/" + chart + "/" + q + "?start=" + day + "&end=" + day + "&granularity=HOUR");
			assertEquals(200, png.statusCode(), chart);
			assertEquals("PNG", new String(png.body(), 1, 3, StandardCharsets.US_ASCII));
		}
	}

	@Test
	void aQueueWithBracketsInItsNameIsTakenByItsListedLabel() {
		// The name itself ends in brackets, so the listed label becomes the name plus " (1)", for
		// example c123456 (UK) (1).
		String q = "c" + U + " (UK)";
		admin.put("/public/file/System/" + WF + "/brackets.txt", "x".getBytes(), "text/plain");
		admin.post("/dao/create/QueueConfig", "{\"name\":\"" + q + "\",\"query\":\"FROM System/" + WF + " WHERE filename = 'brackets.txt'\",\"size\":\"5\",\"timeout\":\"10\"}");
		admin.post("/dao/create/PermissionMapping", "{\"objectName\":\"queue\",\"objectId\":\"" + one("SELECT queueId FROM queue_config WHERE name = ?", q)
				+ "\",\"user\":\"Administrator\",\"permission\":\"QUEUE_TAKE\"}");
		poll(() -> admin.get("/queue/list").body().contains(q + " (1)"));
		// Only the spaces are escaped; the brackets are sent as they are.
		HttpResponse<String> taken = admin.get("/queue/take/" + (q + " (1)").replace(" ", "%20"));
		assertEquals(200, taken.statusCode(), taken.body());
		assertTrue(taken.body().contains("\"filename\":\"brackets.txt\""), taken.body());
	}

	@Test
	void aRemovedQueueIsNoLongerOffered() {
		String q = "gone" + U;
		admin.post("/dao/create/QueueConfig", "{\"name\":\"" + q + "\",\"query\":\"FROM System/" + WF + "\",\"size\":\"5\",\"timeout\":\"10\"}");
		Object queueId = one("SELECT queueId FROM queue_config WHERE name = ?", q);
		admin.post("/dao/create/PermissionMapping", "{\"objectName\":\"queue\",\"objectId\":\"" + queueId + "\",\"user\":\"Administrator\",\"permission\":\"QUEUE_TAKE\"}");
		poll(() -> admin.get("/queue/list").body().contains(q));
		assertEquals(200, admin.post("/dao/remove/QueueConfig/" + queueId, "{}").statusCode());
		// Removal is seen by the list only after some delay, so the test polls until the queue is
		// gone.
		poll(() -> !admin.get("/queue/list").body().contains(q));
	}

	@Test
	void aVirtualQueueIsCountedForEachUser() {
		String q = "v" + U;
		// Three files are named after their user, one for BOB and two for Administrator; nanoTime
		// keeps the two Administrator names distinct.
		for (String name : new String[] {BOB, "Administrator", "Administrator"})
			admin.put("/public/file/System/" + WF + "/" + name + "-" + System.nanoTime() + ".txt", "x".getBytes(), "text/plain");
		// ${name} is filled in per user, so Administrator's count is 2 and BOB's is 1.
		admin.post("/dao/create/QueueConfig", "{\"name\":\"" + q + "\",\"query\":\"FROM System/" + WF + " WHERE filename LIKE '${name}-%'\",\"size\":\"5\",\"timeout\":\"10\"}");
		Object queueId = one("SELECT queueId FROM queue_config WHERE name = ?", q);
		for (String user : new String[] {"Administrator", BOB})
			admin.post("/dao/create/PermissionMapping", "{\"objectName\":\"queue\",\"objectId\":\"" + queueId + "\",\"user\":\"" + user + "\",\"permission\":\"QUEUE_TAKE\"}");
		poll(() -> admin.get("/queue/list").body().contains(q + " (2)"));
		String listed = bob.get("/queue/list").body();
		assertTrue(listed.contains(q + " (1)"), listed);
	}

	@Test
	void aGroupWithADeactivatedMemberIsAllocatedToItsActiveMembers() {
		String group = "t" + U, gone = "gone" + U;
		admin.post("/dao/create/User", "{\"name\":\"" + gone + "\",\"login\":\"" + gone + "\",\"userType\":\"SHARE\",\"email\":\"g" + U + "@x.org\"}");
		admin.post("/dao/create/Group", "{\"name\":\"" + group + "\"}");
		for (String user : new String[] {SUE, gone})
			admin.post("/dao/action/User/addUserToGroup", "{\"user\":\"" + user + "\",\"group\":\"" + group + "\"}");
		// The member is deactivated before the upload, so the group allocation must reach SUE
		// alone.
		assertEquals(200, admin.post("/dao/action/User/deactivate", "{\"user\":\"" + gone + "\",\"reassignTo\":\"Administrator\"}").statusCode());
		HttpResponse<String> r = admin.put("/public/file/System/" + WF + "/group.txt?user=" + group, "x".getBytes(), "text/plain");
		assertEquals(200, r.statusCode(), r.body());
		// The PUT response body is the docId passed to holder.
		poll(() -> SUE.equals(holder(r.body())));
	}

	@Test
	void uploadsAllocateByTheUserIndexAndByAnAllocateRule() {
		// the user index allocates while the document is created, with its events off: the inbox has it, the session is not told
		admin.put("/public/file/System/" + WF + "/byindex.txt?user=" + BOB, "x".getBytes(), "text/plain");
		poll(() -> bob.get("/user/inbox").body().contains("byindex.txt"));
		// Unlike index allocation, nothing has been signalled to bob's session.
		assertEquals("", bob.get("/updates/get").body());
		String dir = "System/" + WF + "/rule";
		admin.put("/public/node/" + dir, new byte[0], "text/plain");
		// The allocate rule is applied to the subfolder rule, with BOB as its target.
		HttpResponse<String> r = admin.post("/dao/create/RuleApplication", "{\"rule\":\"allocate\",\"node\":\"" + one("SELECT nodeId FROM node WHERE name = 'rule' AND parentNodeId = (SELECT nodeId FROM node WHERE name = ?)", WF)
				+ "\",\"properties\":\"{\\\"to\\\":\\\"" + BOB + "\\\"}\"}");
		assertEquals(200, r.statusCode(), r.body());
		poll(() -> Kernel.get(RuleManager.class).getAppliedRules(dir).contains("allocate"));
		admin.put("/public/file/" + dir + "/byrule.txt", "x".getBytes(), "text/plain");
		// Unlike the user index, the rule's allocation does notify the session.
		poll(() -> "mydocs-new-items".equals(bob.get("/updates/get").body()));
		assertTrue(bob.get("/user/inbox").body().contains("byrule.txt"));
	}

	/**
	 * Runs the workflow's form action to create a document named name.txt and returns its docId,
	 * taken from a body that must start with {"docId":. The (?s) flag lets .* span line breaks.
	 */
	static String start(String name) {
		String body = admin.post("/action/execute/workflow:" + WF + ":new" + U, "{\"filename\":\"" + name + ".txt\"}").body();
		assertTrue(body.startsWith("{\"docId\":"), body);
		return body.replaceAll("(?s)^\\{\"docId\":(\\d+),.*", "$1");
	}

	/**
	 * Returns the name of the user holding the document's current allocation, joined from
	 * document_allocation to users.
	 */
	static String holder(String doc) {
		return (String) one("SELECT u.name FROM document_allocation a JOIN users u ON u.userId = a.userId WHERE a.docId = ? AND a.isCurrent = 1", doc);
	}
}
