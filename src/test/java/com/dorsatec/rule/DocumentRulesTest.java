/*
 * Checks, against a running server, that each rule type acting on a document does what its
 * settings ask. Each test makes a fresh folder and applies a rule to it: a rule name, an event, a
 * true/false flag, and name/value settings. It then uploads a document and looks for the effect,
 * such as an audit, note, allocation, move, link, published copy, split, export, mail, outgoing
 * request, trimmed versions or ended workflow task. Rules applied with true are awaited through
 * poll, while those applied with false are checked as soon as the upload or request returns.
 * Outgoing HTTP is caught by listen on the shared local listener, and mail by scanning the
 * messages the server's mail service received.
 */
package com.dorsatec.rule;

import static com.dorsatec.rule.Rules.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsatec.Http;
import com.dorsatec.RunningServer;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.template.TemplateManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules that act on the document: each applied to a folder of its own, then fed a document. */
class DocumentRulesTest {
	@BeforeAll
	static void up() {
		// The server is started once, before any test in the class.
		start();
	}

	/** The first message GreenMail received for the address. */
	static MimeMessage mailTo(String to) {
		// A one-element array lets the predicate hand the matched message back. The predicate goes
		// to poll, and mailTo returns only after that call completes.
		MimeMessage[] found = new MimeMessage[1];
		poll(() -> {
			for (MimeMessage m : RunningServer.mail.getReceivedMessages())
				try {
					// The whole recipient string must equal the address. getAllRecipients covers
					// To, Cc and Bcc alike.
					if (Arrays.stream(m.getAllRecipients()).anyMatch(a -> a.toString().equals(to)))
						return (found[0] = m) != null;
				} catch (MessagingException e) {
					// A message whose recipients can't be read aborts the wait instead of being
					// skipped.
					throw new IllegalStateException(e);
				}
			return false;
		});
		return found[0];
	}

	@Test
	void auditNoteAndAllocate() {
		String f = folder("notes");
		// ${filename} in a setting is filled from the document, so the upload of a.txt gives the
		// audit text "about a.txt".
		apply("addAudit", f, "Document.create", false, "audit", "ADDED_NOTE", "description", "about ${filename}");
		apply("addNote", f, "Document.create", true, "note", "note on ${filename}");
		apply("allocate", f, null, true, "to", "Administrator", "instruction", "check ${filename}", "distribution", "rotational");
		// put takes a folder, a file name, the content and index values as "name=value" (or null).
		// It returns the new document's id.
		long id = put(f, "a.txt", "x", null);
		// addAudit is synchronous: done when the upload returns
		assertEquals(true, doc(id, d -> d.audits().getAll().stream().anyMatch(a -> "about a.txt".equals(a.getAudit()))));
		// The note and allocation rules were applied with true, so their results are waited for.
		poll(() -> doc(id, d -> d.notes().getAll().stream().anyMatch(n -> "note on a.txt".equals(n.getNote()))));
		poll(() -> doc(id, d -> d.parties().getAllocations().stream().anyMatch(a -> "check a.txt".equals(a.getComment()))));
	}

	@Test
	void allocateToNoOneFailsInTheRulesQueue() {
		String f = folder("allocate-none");
		// ${reviewer} is filled from the document's reviewer index.
		apply("allocate", f, null, true, "to", "${reviewer}");
		put(f, "a.txt", "x", "reviewer=Nobody");
		// With reviewer=Nobody no party is found. The failure shows up in the listing of message
		// queues, not in the upload's reply.
		poll(() -> admin.get("/messaging/queues").body().contains("Unable to resolve parties: Nobody"));
	}

	@Test
	void deleteMoveLinkPublish() {
		String f = folder("delete");
		apply("autoDelete", f, null, true, "skipTrash", "true");
		long gone = put(f, "a.txt", "x", null);
		// With skipTrash=true the document is gone for good, so loading it gives null.
		poll(() -> doc(gone, d -> d) == null);

		String to = folder("moved"), m = folder("move");
		// ${cust} is taken from the index, so cust=acme files the document under to/acme. The rule
		// was applied with false, so the move is already done when put returns.
		apply("autoMove", m, "Document.new", false, "to", to + "/${cust}");
		long moved = put(m, "b.txt", "x", "cust=acme");
		assertEquals(to + "/acme", doc(moved, d -> d.getNodePath()));

		String targets = folder("targets"), l = folder("link");
		// The target carries the same ref value as the document linked below, apostrophe included.
		// That value must survive being put into the query for the link to be made.
		long target = put(targets, "t.txt", "x", "ref=O'Brien");
		// The query is a folder path followed by name=value terms, the same form as the s.query
		// calls in these tests.
		apply("autoLink", l, null, true, "query", targets + "/ref=${ref}");
		long linked = put(l, "c.txt", "x", "ref=O'Brien");
		poll(() -> doc(linked, d -> d.links().getAll().stream().anyMatch(t -> t.getDocId() == target)));

		// published into a folder that the rule makes
		String p = folder("publish"), pub = p + "-published";
		apply("autoPublish", p, null, true, "to", pub, "include", "source");
		long source = put(p, "d.txt", "published text", "ref=P");
		// The copy is found by its publishedDocId, which points back to the source. With
		// include=source it must carry the source's ref index and content.
		poll(() -> inSession(s -> s.query(pub + "/recursive=true&publishedDocId=" + source).stream()
				.anyMatch(d -> "P".equals(d.metadata().get("ref")) && "published text".equals(d.content().readString()))));
	}

	@Test
	void aRuleOnUnlinkRunsWhenALinkIsRemoved() {
		String f = folder("unlink");
		apply("addAudit", f, "Document.unlink", false, "audit", "UNLINKED", "description", "unlinked ${filename}");
		long a = put(f, "a.txt", "a", null), b = put(f, "b.txt", "b", null);
		// The link is added and removed within one session, and the removal alone must fire
		// Document.unlink.
		inSession(s -> {
			s.getDocument(a).links().add(s.getDocument(b));
			s.getDocument(a).links().remove(s.getDocument(b));
			return null;
		});
		assertEquals(true, doc(a, d -> d.audits().getAll().stream().anyMatch(x -> "unlinked a.txt".equals(x.getAudit()))));
	}

	@Test
	void aSyncRuleOnUpdateThatChangesOrSavesTheDocument() {
		// the trigger marks the document dirty; the commit's save sends Document.update, whose audit marks it dirty again
		String f = folder("update");
		apply("addAudit", f, "Document.update", false, "audit", "UPDATED", "description", "updated ${filename}");
		long id = put(f, "a.txt", "x", null);
		assertEquals(200, admin.post("/document/trigger/" + id, "{}").statusCode());
		// Exactly one audit proves the commit's own save did not set the rule off a second time.
		assertEquals(1L, (long) doc(id, d -> d.audits().getAll().stream().filter(x -> "updated a.txt".equals(x.getAudit())).count()));
		// extractFromIndex (synchronous) sets an index and saves the document from within its Document.update
		String g = folder("update-save");
		// The named group num becomes the index set, so ref=AB12 yields num=12.
		apply("extractFromIndex", g, "Document.update", false, "index", "ref", "regex", "(?<num>[0-9]+)");
		long saved = put(g, "a.txt", "x", "ref=AB12");
		assertEquals(200, admin.post("/document/trigger/" + saved, "{}").statusCode());
		assertEquals("12", meta(saved, "num"));
	}

	@Test
	void publishedCopyIsDeletedWithItsSource() throws Exception {
		// autoPublish is queued (async) by default: its Document.delete comes when the source is gone
		String p = folder("publish-delete"), pub = p + "-published";
		// The upload below is a PDF with ref=P, so it meets both the include setting and the
		// filter.
		apply("autoPublish", p, null, true, "to", pub, "include", "pdf only", "filter", "ref = 'P'");
		long source = put(p, "a.pdf", ExtractionRulesTest.pdf("x", false), "ref=P");
		// Exactly one copy must exist before the delete, so the empty result later shows a removal
		// and not a copy never made.
		poll(() -> inSession(s -> s.query(pub + "/publishedDocId=" + source).size()) == 1);
		assertEquals(204, admin.delete("/public/file/" + source).statusCode());
		poll(() -> inSession(s -> s.query(pub + "/publishedDocId=" + source).isEmpty()));
	}

	@Test
	void splitAPdf() throws Exception {
		String f = folder("split");
		// With pages=1, the three-page PDF below must yield three documents, each with split_from
		// set to the source's id.
		apply("autoSplit", f, null, true, "pages", "1");
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		// try-with-resources closes the PDDocument once it has been saved to the byte stream.
		try (PDDocument d = new PDDocument()) {
			for (int i = 0; i < 3; i++)
				d.addPage(new PDPage());
			d.save(pdf);
		}
		long id = put(f, "three.pdf", pdf.toByteArray(), null);
		poll(() -> inSession(s -> s.query(f + "/split_from=" + id).size()) == 3);
	}

	@Test
	void exportToFolderHttpWebhookAndEmail() throws Exception {
		File dir = Files.createTempDirectory("export").toFile();
		String f = folder("export-folder");
		// The filename setting is filled from the index, so ref=E1 writes E1.txt into dir.
		// index=exported names the index that poll waits on before the file is read.
		apply("autoExport", f, null, true, "folder", dir.getPath(), "include", "source", "filename", "${ref}.txt", "index", "exported");
		long id = put(f, "a.txt", "exported text", "ref=E1");
		poll(() -> "true".equals(meta(id, "exported")));
		assertEquals("exported text", Files.readString(new File(dir, "E1.txt").toPath()));

		AtomicInteger ok = new AtomicInteger();
		// Requests arriving on each path are gathered in its own list. The checks below match each
		// entry as the method, path and body in one string.
		List<String> puts = listen("/peer", ok), hooks = listen("/hook", ok);
		String h = folder("export-http");
		apply("autoExport", h, null, true, "httpPath", url("/peer"), "include", "source", "username", "u", "password", "p");
		put(h, "b.txt", "over http", null);
		// Export over HTTP is a PUT to the peer's /public/file/ path, whose entry ends with the
		// filename and the content.
		poll(() -> puts.stream().anyMatch(r -> r.startsWith("PUT /peer/public/file/") && r.endsWith("b.txt over http")));

		String w = folder("export-hook");
		apply("autoExport", w, null, true, "hookUrl", url("/hook"), "include", "source");
		long hooked = put(w, "c.txt", "x", null);
		// The webhook is a POST whose entry includes the document's id.
		poll(() -> hooks.stream().anyMatch(r -> r.startsWith("POST /hook ") && r.contains("" + hooked)));

		String e = folder("export-mail");
		apply("autoExport", e, null, true, "email", "export@example.com", "include", "source", "subject", "Export ${filename}");
		put(e, "d.txt", "mailed", null);
		assertEquals("Export d.txt", mailTo("export@example.com").getSubject());
	}

	@Test
	void sendAndForwardEmail() throws Exception {
		String f = folder("send");
		// attachSource sends the file along, and index=mailed names the index the rule sets.
		apply("sendEmail", f, "Document.create", true, "to", "send@example.com", "subject", "About ${filename}", "body",
				"Body of ${filename}", "attachSource", "true", "index", "mailed");
		long id = put(f, "a.txt", "x", null);
		MimeMessage m = mailTo("send@example.com");
		assertEquals("About a.txt", m.getSubject());
		// Seeing the message does not show the index was saved, so mailed is awaited separately.
		poll(() -> "true".equals(meta(id, "mailed")));

		String g = folder("forward");
		// Several recipients are separated by ';'.
		apply("autoForwardEmail", g, "Document.create", true, "to", "fwd@example.com;fwd2@example.com", "subject", "Fwd ${filename}",
				"inReplyTo", "<r@example.com>");
		// A raw mail message: header lines end in CRLF, and an empty line separates them from the
		// body.
		put(g, "m.eml", "From: a@example.com\r\nTo: b@example.com\r\nSubject: hi\r\n\r\nforwarded body\r\n", null);
		MimeMessage fwd = mailTo("fwd@example.com");
		assertEquals("Fwd m.eml", fwd.getSubject());
		assertTrue(fwd.getContent().toString().contains("forwarded body"));
		// each recipient's copy refers to the message once
		assertEquals("<r@example.com>", mailTo("fwd2@example.com").getHeader("References", null).trim());
	}

	@Test
	void sendEmailWithALinkedDocumentThatHasNoFile() throws Exception {
		// a document made without a file, as a form makes it, linked (synchronously) to the one mailed
		String t = folder("no-file"), f = folder("send-links");
		// The document is created and saved with no content, so it has no file.
		inSession(s -> s.createDocument(t, "form.txt").save());
		// The link rule runs synchronously, so the link already exists when sendEmail runs on
		// Document.create.
		apply("autoLink", f, null, false, "query", t + "/filename=form.txt", "sync", "true");
		// attachLinks makes the mail include linked documents, one of which has no file. The mail
		// must still be sent.
		apply("sendEmail", f, "Document.create", true, "to", "links@example.com", "subject", "Links", "body", "b", "attachLinks", "true");
		put(f, "a.txt", "x", null);
		assertEquals("Links", mailTo("links@example.com").getSubject());
	}

	@Test
	void sendEmailUsesItsTemplateAsEditedAfterTheRuleWasApplied() throws Exception {
		// The template name is the folder name after its last '-', plus .ftl, which gives each run
		// a template of its own.
		String f = folder("send-edited"), t = f.substring(f.lastIndexOf('-') + 1) + ".ftl";
		// The template's first line is the mail's Subject header.
		put("System/templates", t, "Subject: Old\n\nold", null);
		apply("sendEmail", f, "Document.create", true, "to", "edited@example.com", "subject", "s", "templateName", t);
		// a new version of the template, served once the program has dropped its compiled copy
		assertEquals(200, admin.post("/public/file/System/templates/" + t, "Subject: New\n\nnew").statusCode());
		// Waits until the template manager renders the new version, so the mail below can only be
		// built from it.
		poll(() -> inSession(s -> Kernel.get(TemplateManager.class).getTemplate(t).render(new HashMap<>())).startsWith("Subject: New"));
		put(f, "a.txt", "x", null);
		assertEquals("New", mailTo("edited@example.com").getSubject());
	}

	@Test
	void duplicateCheckRejectsDeletesMovesAndMarks() {
		// nanoTime makes the content unique to this run, so documents from earlier runs never
		// count as duplicates.
		String same = "dup " + System.nanoTime();
		String r = folder("dup-reject");
		apply("duplicateCheck", r, null, false, "action", "reject", "sync", "true");
		put(r, "a.txt", same, null);
		// synchronous: the second upload is refused
		assertNotEquals(200, admin.put("/public/file/" + r + "/b.txt", same.getBytes(StandardCharsets.UTF_8),
				"text/plain").statusCode());

		// each original is there before its rule, so only the newcomer can be acted on (not the original, checked late)
		String k = folder("dup-mark");
		// Each case adds its own suffix (k, d, m) to the content, so the cases never match each
		// other's documents.
		long first = put(k, "a.txt", same + "k", null);
		apply("duplicateCheck", k, null, true, "action", "mark", "markIndex", "dup");
		long second = put(k, "b.txt", same + "k", null);
		// Only the second upload, made after the rule was applied, is marked dup=true.
		poll(() -> "true".equals(meta(second, "dup")));

		String d = folder("dup-delete");
		put(d, "a.txt", same + "d", null);
		apply("duplicateCheck", d, null, true, "action", "delete");
		long deleted = put(d, "b.txt", same + "d", null);
		// The newcomer is deleted, so loading it gives null.
		poll(() -> doc(deleted, x -> x) == null);

		String to = folder("dups"), mv = folder("dup-move");
		put(mv, "a.txt", same + "m", null);
		apply("duplicateCheck", mv, null, true, "action", "move", "moveTo", to);
		long moved = put(mv, "b.txt", same + "m", null);
		// The newcomer ends up in the moveTo folder.
		poll(() -> to.equals(doc(moved, x -> x.getNodePath())));
		// The original, uploaded before the rule existed, never gets the dup index.
		assertEquals(null, meta(first, "dup"));
	}

	@Test
	void versionRetentionKeepsTheNewest() {
		String f = folder("versions");
		// synchronous, so that each update is trimmed before the next comes
		apply("versionRetention", f, null, false, "count", "1", "format", "", "sync", "true");
		long id = put(f, "a.txt", "v0", null);
		// Three updates follow v0, each posted as new content for the same id.
		for (int i = 1; i <= 3; i++)
			assertEquals(200, admin.send(java.net.http.HttpRequest.newBuilder(Http.uri("/public/file/" + id))
					.POST(java.net.http.HttpRequest.BodyPublishers.ofString("v" + i))).statusCode());
		// the rule sees the versions before the update's own: the oldest goes, audited
		assertEquals(false, doc(id, d -> d.content().getVersions().stream().anyMatch(v -> "0.1".equals(v.getVersion()))));
		// The removed version leaves an audit whose text is its version number.
		assertEquals(true, doc(id, d -> d.audits().getAll().stream().anyMatch(a -> "0.1".equals(a.getAudit()))));
		// Trimming keeps the current content, the last update's v3.
		assertEquals("v3", doc(id, d -> d.content().readString()));
	}

	@Test
	void versionRetentionByDateKeepsTheLatestOfEachDay() {
		String f = folder("versions-by-day");
		// the default format groups versions by day; the latest older version of each of two days is kept
		apply("versionRetention", f, null, false, "count", "2", "sync", "true");
		long id = put(f, "a.txt", "v0", null);
		for (int i = 1; i <= 4; i++) {
			if (i == 3) // 0.1 was made the day before; 0.2 and 0.3 today
				RunningServer.sql("UPDATE document_version SET createdDate = createdDate - INTERVAL 1 DAY WHERE docId = ? AND version = '0.1'", id);
			assertEquals(200, admin.send(java.net.http.HttpRequest.newBuilder(Http.uri("/public/file/" + id))
					.POST(java.net.http.HttpRequest.BodyPublishers.ofString("v" + i))).statusCode());
		}
		// Only 0.2 is dropped: 0.1 is the one version of the earlier day, 0.3 is the later of
		// today's older versions, and 0.4 and 0.5 came after.
		assertEquals("[0.1, 0.3, 0.4, 0.5]", doc(id, d -> d.content().getVersions().stream().map(v -> v.getVersion()).toList()).toString());
	}

	@Test
	void replicateToAPeer() throws Exception {
		List<String> got = listen("/replica", new AtomicInteger());
		String f = folder("replicate");
		apply("replicate", f, "Document.create", true, "to", url("/replica"));
		long id = put(f, "a.txt", "x", null);
		// The peer receives a request to its replicate path naming the source document by
		// source_docid.
		poll(() -> got.stream().anyMatch(r -> r.contains("/replica/replicate?source_docid=" + id)));
	}

	@Test
	void eachTriggerOfTheSessionSavesTheDocument() throws Exception {
		// /document is kept in the HTTP session: a trigger in its second request is saved (Document.update) as the first
		List<String> got = listen("/updated", new AtomicInteger());
		String f = folder("trigger-update");
		apply("replicate", f, "Document.update", true, "to", url("/updated"));
		long id = put(f, "a.txt", "x", null);
		// A fresh client starts its own HTTP session, so the /document state it keeps begins
		// empty.
		Http http = new Http().login("Administrator", "");
		for (int i = 1; i <= 2; i++) {
			assertEquals(200, http.post("/document/trigger/" + id, "{}").statusCode());
			// n is an effectively final copy for the lambda. Waiting for n requests means the
			// second trigger must add a request of its own.
			int n = i;
			poll(() -> got.size() == n);
		}
	}

	@Test
	void completeTaskEndsTheDocumentsTask() {
		// workflows are refused in the trial: the workflow row is inserted here, behind the check
		String u = "" + System.nanoTime(), wf = "ct" + u, f = folder("complete");
		// The workflow row is written straight to the database in a nested transaction.
		com.dorsatec.kernel.TxTemplate.executeInNestedTx((com.dorsatec.kernel.TxCallbackReturn<Integer>) db -> db.executeSQL(
				"INSERT INTO workflow (name) VALUES (?)", wf));
		// %1$s is the suffix on each element id, and %2$s is the rule folder, named as the node of
		// the form step.
		String xml = ("<workflow version='1'><start id='s%1$s'/><form id='n%1$s' label='New' node='%2$s'/><task id='t%1$s' label='T'/>"
				+ "<end id='e%1$s'/><edge from='s%1$s' to='n%1$s'/><edge from='n%1$s' to='t%1$s'/><edge from='t%1$s' to='e%1$s'/></workflow>")
				.formatted(u, f);
		admin.put("/public/file/System/workflow/" + wf + ".xml", xml.getBytes(StandardCharsets.UTF_8), "text/xml");
		// Waits until the uploaded workflow is loaded and its task t… can be looked up by id.
		poll(() -> admin.get("/workflow/nodeById/t" + u).body().contains("\"T\""));
		apply("completeTask", f, "Document.trigger", true);
		String body = admin.post("/action/execute/workflow:" + wf + ":n" + u, "{\"filename\":\"a.txt\"}").body();
		// Takes docId from the JSON reply; the pattern requires docId to be the reply's first
		// field.
		long id = Long.parseLong(body.replaceAll("(?s)^\\{\"docId\":(\\d+),.*", "$1"));
		// After the form step, the new document waits on the task.
		assertEquals("t" + u, doc(id, d -> d.workflow().getCurrentTaskId()));
		assertEquals(200, admin.post("/document/trigger/" + id, "{}").statusCode());
		// Triggering the document runs completeTask, which ends the task and leaves no current
		// task.
		poll(() -> doc(id, d -> d.workflow().getCurrentTaskId()) == null);
	}

	@Test
	void remoteCompleteTaskPostsToThePeer() throws Exception {
		// the remote client (remote/RemoteSessionImpl) against a local listener standing in for the other server
		List<String> got = listen("/remote", new AtomicInteger());
		// Answers the details request for document 7 with a minimal JSON body, which lets
		// getDocument(7) build a document without a real peer.
		listener.createContext("/remote/document/details/7", x -> {
			x.sendResponseHeaders(200, 0);
			x.getResponseBody().write("{\"docId\":7}".getBytes(StandardCharsets.UTF_8));
			x.close();
		});
		// The remote session is pointed at the /remote path on the local listener, with user "u"
		// and password "p".
		com.dorsatec.document.facets.Workflow wf = new com.dorsatec.remote.RemoteSessionImpl(url("/remote"), "u", "p").getDocument(7).workflow();
		wf.completeTask("t", java.util.Map.of("a", "b"));
		wf.completeTaskByLabel("T", java.util.Map.of("c", "d"));
		// Both calls post to the same completeTask path with their map as the JSON body, so the
		// request body for completeTaskByLabel carries no label. Only POST entries are compared.
		assertEquals(List.of("POST /remote/workflow/completeTask/7 {\"a\":\"b\"}", "POST /remote/workflow/completeTask/7 {\"c\":\"d\"}"),
				got.stream().filter(r -> r.startsWith("POST")).toList());
	}
}
