/*
 * Tests how RuleManager applies rules. It covers the rule list and restart, folders removed or
 * renamed, PQL and Groovy filters, events, sync and queued runs with their failures and retries,
 * scheduled rules over a query, and disabled rules. It also covers rules applied from code, a
 * shell command and a post-process folder. Most tests apply addAudit to a fresh folder and detect
 * a run with audited, which looks for an audit whose text equals the description given to the
 * rule. Tests that change system properties restore them in finally. The disabled-rules test
 * re-inits RuleManager after restoring, so later tests see the usual rule set.
 */
package com.dorsatec.rule;

import static com.dorsatec.rule.Rules.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsatec.Http;
import com.dorsatec.kernel.Kernel;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** How RuleManager runs rules: listing and restart, filters, sync and queued paths, schedules, disabled rules. */
class RuleManagerTest {
	@BeforeAll
	static void up() {
		start();
	}

	static boolean audited(long id, String text) {
		// The check is exact equality on the audit text, and it is false for a document with no
		// audits.
		return doc(id, d -> d.audits().getAll().stream().anyMatch(a -> text.equals(a.getAudit())));
	}

	@Test
	void listAndRestart() {
		String list = admin.get("/rule/list").body();
		// The JSON list must name at least addNote, replicate and watermark.
		assertTrue(list.contains("\"addNote\"") && list.contains("\"replicate\"") && list.contains("\"watermark\""), list);
		String f = folder("restart");
		apply("addAudit", f, "Document.create", false, "audit", "ADDED_NOTE", "description", "x");
		assertEquals(204, admin.post("/rule/restart", "").statusCode());
		long id = put(f, "a.txt", "x", null);
		// applied once, even after a restart registered the application again
		assertEquals((Long) 1L, doc(id, d -> d.audits().getAll().stream().filter(a -> "x".equals(a.getAudit())).count()));
	}

	@Test
	void aRemovedFoldersRuleRunsNoMore() {
		String f = folder("removed");
		apply("addAudit", f, "Document.create", false, "audit", "ADDED_NOTE", "description", "old rule");
		long t1 = put(f, "t1.txt", "x", null);
		assertTrue(audited(t1, "old rule"));
		assertEquals(204, admin.delete("/public/file/" + t1).statusCode()); // a folder holding a document is not removed
		// The folder's nodeId is resolved from its URL-encoded path, and the node is then removed
		// by that id.
		Object id = new Gson().fromJson(admin.get("/dao/resolve/Node/" + Http.enc(f)).body(), Map.class).get("nodeId");
		assertEquals("true", admin.post("/dao/remove/Node/" + ((Number) id).intValue(), "").body());
		// Waits until RuleManager holds no applied rules for the path.
		poll(() -> Kernel.get(RuleManager.class).getAppliedRules(f).isEmpty());
		// A folder of the same path is made again, and the old application must not return with
		// it.
		assertEquals(204, admin.put("/public/node/" + f, new byte[0], "text/plain").statusCode());
		assertTrue(!audited(put(f, "t2.txt", "x", null), "old rule"));
	}

	@Test
	void aRenamedFoldersRuleRunsUnderItsNewName() {
		String f = folder("renamed"), g = f + "-new";
		apply("addAudit", f, "Document.create", false, "audit", "ADDED_NOTE", "description", "renamed rule");
		Object id = new Gson().fromJson(admin.get("/dao/resolve/Node/" + Http.enc(f)).body(), Map.class).get("nodeId");
		// Only the last path segment is sent as the new name, so a path ending in renamed is
		// renamed to renamed-new in the same parent.
		assertEquals(200, admin.post("/dao/update/Node/" + ((Number) id).intValue(), "{\"name\":\"" + g.substring(g.lastIndexOf('/') + 1)
				+ "\"}").statusCode());
		// Waits until addAudit is listed under the new path.
		poll(() -> Kernel.get(RuleManager.class).getAppliedRules(g).contains("addAudit"));
		assertTrue(audited(put(g, "a.txt", "x", null), "renamed rule"));
	}

	@Test
	void pqlAndGroovyFilters() {
		String f = folder("pql"), g = folder("groovy");
		apply("addAudit", f, "Document.create", false, "audit", "ADDED_NOTE", "description", "pql", "filter", "ref = 'yes'");
		// The Groovy filter uses == and can call methods, so b.pdf fails endsWith('.txt') even
		// though ref is yes.
		apply("addAudit", g, "Document.create", false, "audit", "ADDED_NOTE", "description", "groovy", "filter",
				"ref == 'yes' && filename.endsWith('.txt')");
		assertTrue(audited(put(f, "a.txt", "x", "ref=yes"), "pql"));
		assertTrue(!audited(put(f, "b.txt", "x", "ref=no"), "pql"));
		assertTrue(audited(put(g, "a.txt", "x", "ref=yes"), "groovy"));
		assertTrue(!audited(put(g, "b.pdf", "x", "ref=yes"), "groovy"));
		// an invalid filter is refused when the application is made
		assertNotEquals(200, admin.post("/dao/create/RuleApplication", new Gson().toJson(Map.of("rule", "addAudit", "node", "*",
				"properties", "{\"audit\":\"x\",\"filter\":\"ref ==== (\"}"))).statusCode());
	}

	@Test
	void aSyncRuleWithAFilterReadsTheEventsValues() {
		// addAudit runs in the trigger's request; its filter and its description both read the trigger's value
		String f = folder("filter-headers");
		apply("addAudit", f, "Document.trigger", false, "audit", "DECIDED", "description", "decided ${decision}", "filter",
				"decision = 'yes'");
		long id = put(f, "a.txt", "x", null);
		assertEquals(200, admin.post("/document/trigger/" + id, "{\"decision\":\"yes\"}").statusCode());
		assertTrue(audited(id, "decided yes"));
	}

	@Test
	void aLikeFilterReadsUnderscoreAsOneCharacter() {
		// as the PQL search reads it: customer LIKE 'ACM_' holds for ACME
		String f = folder("like");
		// _ stands for exactly one character, so ACME (four characters) matches and ACMEE (five)
		// does not.
		apply("addAudit", f, "Document.create", false, "audit", "ADDED_NOTE", "description", "like", "filter", "customer like 'ACM_'");
		assertTrue(audited(put(f, "a.txt", "x", "customer=ACME"), "like"));
		assertTrue(!audited(put(f, "b.txt", "x", "customer=ACMEE"), "like"));
	}

	@Test
	void eventsListedWithSpacesEachFire() {
		String f = folder("events");
		// The event names are separated by a comma and a space, and both must still be recognised.
		apply("addAudit", f, "Document.create, Document.update_index", false, "audit", "ADDED_NOTE", "description", "listed");
		long id = put(f, "a.txt", "x", null);
		assertEquals(204, admin.post("/public/indexes/" + id + "?ref=1", "").statusCode());
		// Two audits are expected, one from create and one from the index update.
		assertEquals((Long) 2L, doc(id, d -> d.audits().getAll().stream().filter(a -> "listed".equals(a.getAudit())).count()));
	}

	@Test
	void aRuleOnRemoveAttachmentRunsWhenAnAttachmentIsRemoved() {
		String f = folder("attachment");
		apply("addAudit", f, "Document.remove_attachment", false, "audit", "ADDED_NOTE", "description", "attachment removed");
		long id = put(f, "a.txt", "x", null);
		// The attachment is added in one doc call and removed in another, so it exists before the
		// removal.
		doc(id, d -> {
			d.attachments().add("b.txt", new ByteArrayInputStream("b".getBytes(StandardCharsets.UTF_8)));
			return null;
		});
		doc(id, d -> {
			d.attachments().remove("b.txt");
			return null;
		});
		assertTrue(audited(id, "attachment removed"));
	}

	@Test
	void aRuleDeclaredSynchronousRunsQueuedWhenItsSyncPropertySaysSo() {
		String f = folder("made-async");
		apply("addAudit", f, "Document.create", true, "audit", "ADDED_NOTE", "description", "queued", "sync", "false");
		long id = put(f, "a.txt", "x", null);
		poll(() -> audited(id, "queued"));
	}

	@Test
	void syncFailureRefusesAndQueuedFailureRetries() throws Exception {
		// fail is shared with the listener; the asserts show 1000 refuses every call and 1 refuses
		// only the first.
		AtomicInteger fail = new AtomicInteger(1000);
		List<String> got = listen("/refuse", fail);
		String f = folder("sync-fail");
		apply("autoExport", f, null, false, "hookUrl", url("/refuse"), "include", "source", "sync", "true");
		// A failing synchronous export makes the upload itself fail, and the listener saw a single
		// attempt.
		assertNotEquals(200, admin.put("/public/file/" + f + "/a.txt", "x".getBytes(StandardCharsets.UTF_8), "text/plain").statusCode());
		assertEquals(1, got.size());

		// The retry interval is set to 1 for this block only and restored in finally.
		String old = System.setProperty("messaging.retry.interval", "1"), g = folder("async-retry");
		try {
			fail.set(1);
			List<String> retried = listen("/retry", fail);
			apply("autoExport", g, null, true, "hookUrl", url("/retry"), "include", "source", "index", "exported");
			long id = put(g, "b.txt", "x", null);
			poll(() -> "true".equals(meta(id, "exported")));
			// Two calls are recorded: the refused one and the retry that succeeded.
			assertEquals(2, retried.size());
		} finally {
			if (old == null)
				System.clearProperty("messaging.retry.interval");
			else
				System.setProperty("messaging.retry.interval", old);
		}
		// while a failed document waits the minute before its retry, the next one is not held back
		fail.set(1);
		// c.txt is refused once and waits for its retry, while d.txt, stored just after it, must
		// still be exported.
		put(g, "c.txt", "x", null);
		long next = put(g, "d.txt", "x", null);
		poll(() -> "true".equals(meta(next, "exported")));
	}

	@Test
	void scheduledRulesOverAQuery() throws Exception {
		String f = folder("scheduled");
		long a = put(f, "a.txt", "x", "ref=1"), b = put(f, "b.txt", "x", "ref=2");
		// Only b has ref 2, so the scheduled updateIndex should touch b alone.
		String q = "SELECT * FROM '" + f + "' WHERE ref = '2'";
		int id = scheduled("updateIndex", q, Map.of("source", "seen=yes"));
		assertEquals(204, admin.post("/scheduledRule/run/" + id, "").statusCode());
		assertEquals("yes", meta(b, "seen"));
		assertEquals(null, meta(a, "seen"));
		// its task reports the one document processed, not a failure
		Map<?, ?> task = ((List<Map<?, ?>>) new Gson().fromJson(admin.get("/tasks").body(), Map.class).get("items")).stream()
				.filter(t -> ("Scheduled Rule: updateIndex " + q).equals(t.get("name"))).findFirst().get();
		// State and status are joined, so a run that processed one document reads Completed
		// processed=1.
		assertEquals("Completed processed=1", task.get("state") + " " + task.get("status"));

		File dir = Files.createTempDirectory("extract").toFile();
		// All documents in f are exported with columns ref and seen, giving a header plus rows for
		// a and b, three lines in all, and each exported document is flagged done.
		id = scheduled("extractData", "SELECT * FROM '" + f + "'", Map.of("folder", dir.getPath(), "filename", "data.csv",
				"indexes", "ref,seen", "headers", "Ref,Seen", "exportedIndex", "done"));
		assertEquals(204, admin.post("/scheduledRule/run/" + id, "").statusCode());
		List<String> csv = Files.readAllLines(new File(dir, "data.csv").toPath());
		assertEquals(3, csv.size(), csv.toString());
		assertTrue(csv.get(0).contains("Ref") && csv.stream().anyMatch(l -> l.contains("2") && l.contains("yes")), csv.toString());
		assertEquals("true", meta(a, "done"));
	}

	static int scheduled(String rule, String query, Map<String, String> props) {
		// The description doubles as the task name looked up above, and the rule's properties go
		// in as a nested JSON string.
		String body = new Gson().toJson(Map.of("rule", rule, "query", query, "description", rule + " " + query, "schedule", "0",
				"properties", new Gson().toJson(props)));
		return ((Number) new Gson().fromJson(admin.post("/dao/create/ScheduledRule", body).body(), Map.class)
				.get("scheduledRuleId")).intValue();
	}

	@Test
	void disabledRulesLeaveExactlyTheListedOut() {
		String f = folder("disabled"), g = folder("enabled");
		int off = apply("addAudit", f, "Document.create", false, "audit", "ADDED_NOTE", "description", "off");
		int on = apply("addAudit", g, "Document.create", false, "audit", "ADDED_NOTE", "description", "on");
		RuleManager rules = Kernel.get(RuleManager.class);
		// exactly the listed ids, not one whose digits merely end a listed one
		String old = System.setProperty("disabled.rules", off + ",1" + on + ",");
		try {
			// init re-reads the property, so the list takes effect before the uploads.
			rules.init();
			assertTrue(!audited(put(f, "a.txt", "x", null), "off"));
			assertTrue(audited(put(g, "a.txt", "x", null), "on"));
		} finally {
			if (old == null)
				System.clearProperty("disabled.rules");
			else
				System.setProperty("disabled.rules", old);
			// Runs after the property is restored, so the normal rule set is loaded again.
			rules.init();
		}
	}

	@Test
	void applyRuleOnADocumentAndProcesses() throws Exception {
		String f = folder("apply");
		long id = put(f, "a.txt", "x", null);
		doc(id, d -> {
			// applyRule runs addNote on this document with ${filename} filled as a.txt, and the
			// note is kept through save.
			d.applyRule("addNote", Map.of("note", "applied to ${filename}"));
			return d.save();
		});
		assertEquals(true, doc(id, d -> d.notes().getAll().stream().anyMatch(n -> "applied to a.txt".equals(n.getNote()))));

		File out = new File(Files.createTempDirectory("cmd").toFile(), "out.txt");
		String c = folder("command");
		// cp copies the file that ${file} names to out, whose text then equals the stored content.
		apply("commandLineProcess", c, "Document.create", true, "cmd", "cp ${file} " + out, "timeout", "10");
		put(c, "b.txt", "from the shell", null);
		poll(() -> out.exists() && "from the shell".equals(Files.readString(out.toPath())));

		File in = Files.createTempDirectory("pp-in").toFile(), done = Files.createTempDirectory("pp-out").toFile();
		String p = folder("postprocess");
		// Each document is dropped into input as <docId>.txt and results are read from output. A
		// same-named .txt replaces the content, and a .idx line such as Stage = ok sets that
		// index.
		apply("postProcess", p, null, true, "input", in.getPath(), "output", done.getPath(), "interval", "1",
				"updateContent", "true", "updateIndexExtension", "idx");
		long pp = put(p, "c.txt", "raw", null);
		File dropped = new File(in, pp + ".txt");
		poll(dropped::exists);
		Files.writeString(new File(done, pp + ".txt").toPath(), "processed");
		poll(() -> "processed".equals(doc(pp, d -> d.content().readString())));
		Files.writeString(new File(done, pp + ".idx").toPath(), "Stage = ok\n");
		poll(() -> "ok".equals(meta(pp, "Stage")));
	}

	@Test
	void aFailingPostProcessResultLeavesAnotherOfTheSamePollDone() throws Exception {
		File in = Files.createTempDirectory("pp-in").toFile(), done = Files.createTempDirectory("pp-out").toFile();
		File batch = Files.createTempDirectory("pp-batch").toFile();
		String p = folder("postprocess");
		apply("postProcess", p, null, true, "input", in.getPath(), "output", done.getPath(), "interval", "1", "updateIndexExtension", "idx");
		long good = put(p, "good.txt", "x", null), bad = put(p, "bad.txt", "x", null);
		// both results come in one poll (moved in as one folder); the bad one's key is too long for an index name
		Files.writeString(new File(batch, good + ".idx").toPath(), "Stage = ok\n");
		// A key of 300 k characters makes this result fail.
		Files.writeString(new File(batch, bad + ".idx").toPath(), "k".repeat(300) + " = v\n");
		Files.move(batch.toPath(), new File(done, "batch").toPath());
		// Only good is checked: its result must be applied although the other file in the same
		// poll fails.
		poll(() -> "ok".equals(meta(good, "Stage")));
	}
}
