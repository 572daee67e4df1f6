/*
 * Drives document and folder operations of the running server over HTTP, mostly as the
 * Administrator logged in once for the class, with some steps done directly through the
 * Repository, DAOs, Storage or SQL. Folders live under ROOT, a name unique to each run, or under
 * other nanoTime-suffixed names, so checks don't see each other's data. Portal and tenant users
 * get generated logins and are mostly deactivated in finally blocks. Direct reads go through tx,
 * which commits the thread's pending transaction first. Ids and URLs are cut from JSON answers
 * with regular expressions, not parsed.
 */
package com.dorsatec.document;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsatec.CopyOptions;
import com.dorsatec.DocumentDTO;
import com.dorsatec.DocumentModel;
import com.dorsatec.Http;
import com.dorsatec.Repository;
import com.dorsatec.RunningServer;
import com.dorsatec.dao.NodeDao;
import com.dorsatec.data.document.DocumentNote;
import com.dorsatec.data.document.DocumentVisibility;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Permission;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TxCallbackReturn;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.notification.EmailNotifierTest;
import com.dorsatec.remote.RemoteSessionImpl;
import com.dorsatec.storage.Storage;
import com.dorsatec.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs of documents and folders, each over HTTP as a logged-in user of the running program. */
class DocumentJobsTest {
	/**
	 * Unique per run, so folders left by earlier runs on the same database are never matched.
	 */
	static final String ROOT = "Docs" + System.nanoTime();
	/**
	 * Logged in once in start and shared by every check.
	 */
	static Http admin;

	@BeforeAll
	static void start() {
		RunningServer.start();
		// The Administrator logs in with an empty password.
		admin = new Http().login("Administrator", "");
		// PUT on /public/node makes the whole path, parents included, and answers 204; A/Sub makes
		// both A and A/Sub.
		for (String node : new String[]{"A/Sub", "B"})
			assertEquals(204, admin.put("/public/node/" + ROOT + "/" + node, new byte[0], "text/plain").statusCode());
		// a new root folder has no mappings: the Administrator gives itself Full Control, as an admin does in the UI
		grant("Administrator", ROOT, "Full Control");
	}

	/** The test thread's own reads start a new transaction, so they see what the requests committed. */
	static <T> T tx(TxCallbackReturn<T> work) {
		Kernel.get(DbManager.class).commitTx();
		return TxTemplate.execute(work);
	}

	/**
	 * A Permission value grants one right, and any other value, such as the role name Full
	 * Control, goes to the other addPermission overload; the cast picks which. The grant commits
	 * first and is made as System, so it doesn't depend on the caller's own rights.
	 */
	static void grant(String party, String node, Object what) {
		Kernel.get(DbManager.class).commitTx();
		Kernel.get(Repository.class).callAsSystem(s -> what instanceof Permission ? s.getNode(node).addPermission(party, (Permission) what)
				: s.getNode(node).addPermission(party, what));
	}

	/** A new PORTAL user named by the prefix and a number, whose password is "Pw#" and its login. */
	static String portalUser(String prefix) {
		// The login is the prefix plus nanoTime modulo 100000; for example, prefix asked with
		// nanoTime ending 12345 gives asked12345.
		String login = prefix + System.nanoTime() % 100000;
		// The JSON is built by concatenation, so the login must not contain quotes.
		assertEquals(200, admin.post("/dao/create/User", "{\"name\":\"" + login + "\",\"login\":\"" + login + "\",\"password\":\"Pw#" + login + "\",\"userType\":\"PORTAL\"}").statusCode());
		return login;
	}

	/** A portal user of the tenant "Ten" + login, with Full Control on the tenant's folder In. */
	static String tenantUser(String prefix) {
		// The tenant is Ten followed by the login; for example, login tentr12345 gives tenant
		// Tententr12345.
		String login = prefix + System.nanoTime() % 100000, tenant = "Ten" + login;
		assertEquals(200, admin.post("/dao/create/User", "{\"name\":\"" + login + "\",\"login\":\"" + login + "\",\"password\":\"Pw#" + login
				+ "\",\"userType\":\"PORTAL\",\"tenant\":\"" + tenant + "\"}").statusCode());
		// The tenant's root and its In folder are made first, because the grant that follows needs
		// the node to exist.
		assertEquals(204, admin.put("/public/node/" + tenant + "/In", new byte[0], "text/plain").statusCode());
		// The grant is on the tenant root, so In below it is covered.
		grant(login, tenant, "Full Control");
		return login;
	}

	static String upload(Http http, String path, String body) {
		// The path may carry index values as a query string, e.g. A/a.txt?Name=alpha&Amount=12.
		// The 200 body is the new document's id, which is returned for later calls.
		HttpResponse<String> r = http.put("/public/file/" + ROOT + "/" + path, body.getBytes(StandardCharsets.UTF_8), "text/plain");
		assertEquals(200, r.statusCode(), r.body());
		return r.body();
	}

	/** A PDF of one blank page. */
	static byte[] onePagePdf() throws IOException {
		// save writes into the byte stream before it is read, and try-with-resources closes both.
		try (PDDocument d = new PDDocument(); ByteArrayOutputStream o = new ByteArrayOutputStream()) {
			d.addPage(new PDPage());
			d.save(o);
			return o.toByteArray();
		}
	}

	/**
	 * Every GET made here must answer 200; the path and body go into the failure message.
	 */
	static String get(String path) {
		HttpResponse<String> r = admin.get(path);
		assertEquals(200, r.statusCode(), path + ": " + r.body());
		return r.body();
	}

	static byte[] fetch(String json) {
		String url = json.replaceAll(".*\"url\":\"[^\"]*?(/temp/[^\"]+)\".*", "$1");
		HttpResponse<byte[]> r = admin.bytes(url);
		assertEquals(200, r.statusCode(), url);
		return r.body();
	}

	static Map<String, Object> row(String sql, Object... args) {
		// Takes the first row only; an empty result makes get(0) throw.
		return tx(db -> db.querySql(sql, args).get(0));
	}

	@Test
	void foldersTreeDetailsInfoPermissionsAndStructure() {
		assertTrue(get("/node/list").contains("\"text\":\"" + ROOT + "\""));
		assertTrue(get("/node/list?node=" + ROOT + "/A").contains("\"text\":\"Sub\""));
		// details lists the folder's fields, filename among them.
		assertTrue(get("/node/details/" + ROOT + "/A").contains("\"name\":\"filename\""));
		String info = get("/node/info/" + ROOT + "/A");
		// info gives the path and the rights the caller holds, IMPORT among them.
		assertTrue(info.contains("\"path\":\"" + ROOT + "/A\"") && info.contains("\"IMPORT\""), info);
		assertTrue(get("/node/permissions?node=" + ROOT + "/A/Sub").contains("\"WRITE\""));
		// structure is XML: with a node it is rooted at that folder, and without one it covers
		// every folder by full path.
		assertTrue(get("/node/structure?node=" + ROOT + "/A").contains("<indexes node=\"A\">"));
		assertTrue(get("/node/structure").contains("path=\"" + ROOT + "/A/Sub\""));
		// a field added to a folder, then one to its sub-folder: each gets its own copy of the fields it inherits
		assertEquals(204, admin.put("/public/node/" + ROOT + "/F/G", new byte[0], "text/plain").statusCode());
		// Each field's folder id is cut from the nodeId in that folder's info answer.
		for (String[] f : new String[][] {{"F", "Shade"}, {"F/G", "Tint"}})
			assertEquals(200, admin.post("/dao/create/MetaModelField", "{\"name\":\"" + f[1] + "\",\"requestedNodeId\":\""
					+ get("/node/info/" + ROOT + "/" + f[0]).replaceAll(".*\"nodeId\":(\\d+).*", "$1") + "\"}").statusCode());
		String fields = get("/node/details/" + ROOT + "/F/G");
		// G lists its own Tint and also Shade, taken from F.
		assertTrue(fields.contains("\"name\":\"Shade\"") && fields.contains("\"name\":\"Tint\""), fields);
	}

	@Test
	void aFolderAnswersForTheUserItIsAskedAbout() {
		String login = portalUser("asked");
		try {
			// The user is resolved here and passed to hasPermission, so the answer is about that
			// user and not about System, which runs the call.
			User user = tx(db -> db.resolve(User.class, login));
			Repository repo = Kernel.get(Repository.class);
			// Before the grant, a portal user has no WRITE on B.
			assertFalse(repo.<Boolean>callAsSystem(s -> s.getNode(ROOT + "/B").hasPermission(user, Permission.WRITE)));
			grant(login, ROOT + "/B", Permission.WRITE);
			assertTrue(repo.<Boolean>callAsSystem(s -> s.getNode(ROOT + "/B").hasPermission(user, Permission.WRITE)));
		} finally {
			// Deactivated with plain SQL so the user stops counting against licences even when an
			// assert failed.
			RunningServer.sql("UPDATE users SET active = 0 WHERE name = ?", login);
		}
	}

	@Test
	void aFolderCreatedThroughTheDaoUnderTheNamesItIsReadWith() {
		// Ids and the node type travel as JSON strings; the listing then shows the folder under
		// the name it was given.
		String parent = get("/node/info/" + ROOT + "/B").replaceAll(".*\"nodeId\":(\\d+).*", "$1");
		assertEquals(200, admin.post("/dao/create/Node", "{\"name\":\"Dao\",\"parentNodeId\":\"" + parent + "\",\"nodeTypeId\":\"FOLDER\"}").statusCode());
		assertTrue(get("/node/list?node=" + ROOT + "/B").contains("\"text\":\"Dao\""));
	}

	@Test
	void aFieldNameAlreadyInTheFoldersModelIsRefused() {
		String body = "{\"name\":\"Total\",\"description\":\"Total\",\"requestedNodeId\":\"" + get("/node/info/" + ROOT + "/B").replaceAll(".*\"nodeId\":(\\d+).*", "$1") + "\"}";
		assertEquals(200, admin.post("/dao/create/MetaModelField", body).statusCode());
		// The same field name on the same folder is refused the second time.
		assertNotEquals(200, admin.post("/dao/create/MetaModelField", body).statusCode());
		// Splitting on the marker gives one more piece than there are occurrences, so 1 means
		// Total is listed once.
		assertEquals(1, get("/node/details/" + ROOT + "/B").split("\"name\":\"Total\"").length - 1);
	}

	@Test
	void aRemovedFoldersOwnFieldsGoWithIt() {
		assertEquals(204, admin.put("/public/node/" + ROOT + "/Gone", new byte[0], "text/plain").statusCode());
		String id = get("/node/info/" + ROOT + "/Gone").replaceAll(".*\"nodeId\":(\\d+).*", "$1");
		assertEquals(200, admin.post("/dao/create/MetaModelField", "{\"name\":\"GoneTint\",\"requestedNodeId\":\"" + id + "\"}").statusCode());
		// A successful remove answers with the literal body true.
		assertEquals("true", admin.post("/dao/remove/Node/" + id, "").body());
		// the fields the next start reads (MetaModels.start): one left on the removed model failed it, and every folder job after
		assertFalse(get("/dao/list/MetaModelField").contains("\"GoneTint\""));
	}

	@Test
	void aFolderRemovedThroughTheDaoWithItsContentsStaysWhileItHoldsThem() {
		assertEquals(204, admin.put("/public/node/" + ROOT + "/Full/Sub", new byte[0], "text/plain").statusCode());
		String doc = upload(admin, "Full/f.txt", "f");
		String full = get("/node/info/" + ROOT + "/Full").replaceAll(".*\"nodeId\":(\\d+).*", "$1");
		String sub = get("/node/info/" + ROOT + "/Full/Sub").replaceAll(".*\"nodeId\":(\\d+).*", "$1");
		// a removal that left them would leave a document of no folder (/document/details answered 500) and a folder under none
		assertNotEquals("true", admin.post("/dao/remove/Node/" + full, "").body());
		// After the refused removal the document is still readable, and PQL still finds it.
		assertTrue(get("/document/details/" + doc).contains("\"filename\":\"f.txt\""));
		assertTrue(get("/document/pql?query=" + Http.enc("SELECT filename FROM " + ROOT + "*")).contains("f.txt"));
		// The document is deleted, yet Full still refuses removal while Sub is under it; once Sub
		// is removed, Full goes too.
		assertEquals(204, admin.delete("/public/file/" + doc).statusCode());
		assertNotEquals("true", admin.post("/dao/remove/Node/" + full, "").body());
		assertEquals("true", admin.post("/dao/remove/Node/" + sub, "").body());
		assertEquals("true", admin.post("/dao/remove/Node/" + full, "").body());
	}

	@Test
	void aFieldsSummaryColumnIsFilledOnceEnabled() throws Exception {
		// The name is unique per run because it is also used as a column of
		// document_summary_index.
		String hue = "Hue" + System.nanoTime(), node = get("/node/info/" + ROOT + "/B").replaceAll(".*\"nodeId\":(\\d+).*", "$1");
		// The field starts with summary off and the upload happens while it is off, so enabling it
		// afterwards must fill the column for a document that already exists.
		String field = admin.post("/dao/create/MetaModelField", "{\"name\":\"" + hue + "\",\"summaryEnabled\":\"false\",\"requestedNodeId\":\"" + node + "\"}").body();
		String id = upload(admin, "B/hue.txt?" + hue + "=red", "hue");
		// The fieldId cut from the create answer names the field to update.
		assertEquals(200, admin.post("/dao/update/MetaModelField/" + field.replaceAll(".*\"fieldId\":(\\d+).*", "$1"), "{\"summaryEnabled\":\"true\"}").statusCode());
		// the column is filled in the background: its update was never committed, and its open transaction held the table
		for (long end = System.currentTimeMillis() + 10000; row("SELECT `" + hue + "` v FROM document_summary_index WHERE docId = ?", Long.valueOf(id)).get("v") == null && System.currentTimeMillis() < end;)
			Thread.sleep(200);
		assertEquals("red", row("SELECT `" + hue + "` v FROM document_summary_index WHERE docId = ?", Long.valueOf(id)).get("v"));
	}

	@Test
	void uploadVersionIndexesDownloadRepoWriteAndDelete() {
		// Index values arrive with the upload; Name is read back straight from the document_index
		// table.
		String id = upload(admin, "A/a.txt?Name=alpha&Amount=12", "first");
		assertEquals("first", get("/public/file/" + id + "/a.txt"));
		assertEquals("alpha", row("SELECT value FROM document_index WHERE docId = ? AND name = 'Name'", Long.valueOf(id)).get("value"));

		// A POST on the id stores new content as a new version, sets Amount to 13, and answers
		// with the same id.
		assertEquals(id, admin.send(java.net.http.HttpRequest.newBuilder(Http.uri("/public/file/" + id + "?Amount=13"))
				.header("Content-Type", "text/plain").POST(java.net.http.HttpRequest.BodyPublishers.ofString("second"))).body());
		// The form sets title and changes Name; details then shows both changes together with
		// Amount from the POST.
		assertEquals(204, admin.form("/public/indexes/" + id, Map.of("title", "The title", "Name", "beta")).statusCode());
		String details = get("/document/details/" + id);
		assertTrue(details.contains("\"Name\":\"beta\"") && details.contains("\"Amount\":\"13\"") && details.contains("\"title\":\"The title\""), details);
		String versions = get("/document/versions/" + id);
		// The two contents so far are versions 0.1 and 0.2.
		assertTrue(versions.contains("\"version\":\"0.1\"") && versions.contains("\"version\":\"0.2\""), versions);

		// The SHA-1 hex of the current content must match both the checksum query and the stored
		// file_path row.
		String sha = DigestUtils.sha1Hex("second");
		assertEquals("second", get("/document/file/" + id + "/a.txt"));
		assertEquals(sha, get("/document/file/" + id + "/a.txt?checksum=true"));
		// second is six bytes long, as the stored size confirms below.
		assertEquals("6", get("/document/file/" + id + "/a.txt?length=true"));
		assertTrue(get("/document/file/" + id + "/a.txt?metadata=true").contains("\"mimetype\":\"text/plain\""));
		// The first version's content is still reachable at versions/0.1/source.
		assertEquals("first", get("/document/file/" + id + "/a.txt?path=versions/0.1/source"));
		Map<String, Object> stored = row("SELECT size, checksum FROM file_path WHERE docId = ? AND path = 'source'", Long.valueOf(id));
		assertEquals(sha, stored.get("checksum"));
		assertEquals(6, ((Number) stored.get("size")).intValue());

		// /repo/file writes a document by folder path and answers 204; the query then counts it.
		assertEquals(204, admin.send(java.net.http.HttpRequest.newBuilder(Http.uri("/repo/file/" + ROOT + "/A/r.txt"))
				.POST(java.net.http.HttpRequest.BodyPublishers.ofString("via repo"))).statusCode());
		assertTrue(get("/document/query?query=" + Http.enc(ROOT + "/A/filename=r.txt")).contains("\"count\":1"));
		// no query finds nothing, in JSON as any other answer
		assertEquals("{\"count\": 0, \"items\": []}", get("/document/query?query="));

		assertEquals(204, admin.delete("/public/file/" + id).statusCode());
		// the recycle bin's copy is titled with where it was
		assertTrue(get("/document/query?columns=title&query=" + Http.enc("System/Trash/filename=a.trash")).contains("\"title\":\"" + ROOT + "/A (" + id + ")\""));
		// After the delete, both reading the file and deleting it again answer 404.
		assertEquals(404, admin.get("/public/file/" + id + "/a.txt").statusCode());
		assertEquals(404, admin.delete("/public/file/" + id).statusCode());
	}

	@Test
	void contentAnOpenTransactionWroteOutlivesTheReleaseOfTheSameContent() throws Exception {
		Storage storage = Kernel.get(Storage.class);
		// Two storage paths that each receive the same bytes below.
		String a = "900000001/source", b = "900000002/source";
		// The bytes are unique to each run, so no earlier stored content matches them.
		byte[] x = ("shared " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
		tx(db -> storage.write(a, new ByteArrayInputStream(x)));
		CountDownLatch written = new CountDownLatch(1), go = new CountDownLatch(1);
		// The second write runs on its own thread in its own transaction. It signals written, then
		// waits on go before returning, which keeps that transaction uncommitted.
		CompletableFuture<Long> open = CompletableFuture.supplyAsync(() -> TxTemplate.execute((TxCallbackReturn<Long>) db -> {
			long size = storage.write(b, new ByteArrayInputStream(x));
			written.countDown();
			try {
				go.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			return size;
		}), r -> new Thread(r).start());
		// Waits until b is written but not yet committed.
		written.await();
		// the only committed row of the content goes while the other transaction's row is not seen yet
		tx(db -> {
			storage.delete(a);
			return null;
		});
		// Lets the open transaction finish and commit.
		go.countDown();
		open.get();
		// b still reads back its bytes, even though a's delete committed while b's row was
		// uncommitted.
		assertEquals(new String(x, StandardCharsets.UTF_8), tx(db -> Utils.safeToString(storage.read(b))));
		tx(db -> {
			storage.delete(b);
			return null;
		});
	}

	@Test
	void aRestoredVersionGivesTheDocumentItsSize() {
		// The first content is 21 characters long.
		String id = upload(admin, "A/back.txt", "the longer first text");
		assertEquals(200, admin.post("/public/file/" + id, "short").statusCode());
		Kernel.get(Repository.class).call(tx(db -> db.resolve(User.class, "Administrator")), s -> {
			// Version 0.1 is restored, with 0.3 as the second argument, and the document is saved.
			s.getDocument(id).content().restore("0.1", "0.3");
			return s.getDocument(id).save();
		});
		assertEquals("the longer first text", get("/public/file/" + id + "/back.txt"));
		// Both the served file and contentSize (21, the length of the first text) now match the
		// first version.
		assertTrue(get("/document/details/" + id).contains("\"contentSize\":21,"), id);
	}

	@Test
	void indexValuesOfAnUploadKeepTheirsWhenOneHoldsALink() {
		// The Link value holds a URL with a colon and slashes; both values must come back
		// unchanged.
		String id = upload(admin, "A/link.txt?Name=linked&Link=http://example.com/a", "link");
		String details = get("/document/details/" + id);
		assertTrue(details.contains("\"Name\":\"linked\"") && details.contains("\"Link\":\"http://example.com/a\""), details);
	}

	@Test
	void movedByItsNodeIndexIsFoundUnderItsNewFolder() {
		String id = upload(admin, "A/moved.txt", "moved");
		// Setting the node index through /public/indexes moves the document, and PQL under B then
		// finds it.
		assertEquals(204, admin.form("/public/indexes/" + id, Map.of("node", ROOT + "/B")).statusCode());
		assertTrue(get("/document/pql?query=" + Http.enc("SELECT filename FROM " + ROOT + "/B*")).contains("moved.txt"));
	}

	@Test
	void formDocumentIsServedAsItsPdf() {
		// The template is an uploaded JS document whose id is given to the Form.
		String template = upload(admin, "A/form.js", "var form = {};"), name = "F" + System.nanoTime();
		// An AutoNumber with prefix N-; its id is cut from the answer.
		String number = admin.post("/dao/create/AutoNumber", "{\"prefix\":\"N-\"}").body().replaceAll(".*\"autoNumberId\":(\\d+).*", "$1");
		assertEquals(200, admin.post("/dao/create/Form", "{\"name\":\"" + name + "\",\"formType\":\"JS\",\"node\":\"" + ROOT + "/B\",\"template\":\""
				+ template + "\",\"autoNumber\":\"" + number + "\"}").statusCode());
		// Creates a document from the form with empty JSON and takes its docId.
		String id = admin.post("/jsPublic/create/" + name, "{}").body().replaceAll(".*\"docId\":(\\d+).*", "$1");
		// path=pdf stores the posted bytes as the document's PDF and answers with the id; the file
		// is then served as form.pdf.
		assertEquals(id, admin.send(java.net.http.HttpRequest.newBuilder(Http.uri("/public/file/" + id + "?path=pdf"))
				.POST(java.net.http.HttpRequest.BodyPublishers.ofString("%PDF-1.4 form"))).body());
		assertEquals("%PDF-1.4 form", get("/public/file/" + id + "/form.pdf"));
	}

	@Test
	void historyNotesLinksTriggerReportsAndArchive() {
		// The _audit query value adds a history entry, which must show the decoded text Looked at.
		String id = upload(admin, "A/h.txt?_audit=CHECKED:Looked%20at", "history");
		String other = upload(admin, "A/h2.txt", "other");
		byte[] logo = {(byte) 0x89, 'P', 'N', 'G'};
		// A note, a link to the other document, and an attachment are added in one Repository call
		// as the Administrator.
		Kernel.get(Repository.class).call(tx(db -> db.resolve(User.class, "Administrator")), s -> {
			s.getDocument(id).notes().add("A note on it");
			s.getDocument(id).links().add(s.getDocument(other));
			s.getDocument(id).attachments().add("logo.png", new ByteArrayInputStream(logo));
			return null;
		});
		assertTrue(get("/document/history/" + id).contains("Looked at"));
		assertTrue(get("/document/notes/" + id).contains("A note on it"));
		assertTrue(get("/document/links/" + id).contains("h2.txt"));
		assertTrue(get("/document/attachments/" + id).contains("\"filename\":\"logo.png\""));
		assertEquals(200, admin.post("/document/trigger/" + id, "{\"reason\":\"test\"}").statusCode());
		// the e-mail open tracker answers with an image
		assertTrue(new String(admin.bytes("/public/open/" + id + "/h.txt").body(), StandardCharsets.ISO_8859_1).startsWith("\u0089PNG"));
		// Each export type answers JSON with a temp url, and the file there begins with %PDF; an
		// unknown type is refused.
		for (String type : new String[]{"history", "notes", "versions", "metadata"})
			assertTrue(new String(fetch(get("/document/export/" + type + "/" + id)), StandardCharsets.ISO_8859_1).startsWith("%PDF"), type);
		assertNotEquals(200, admin.get("/document/export/other/" + id).statusCode());

		// The archive is a zip, so it begins with the letter P.
		byte[] zip = admin.bytes("/document/archive/" + id).body();
		assertEquals('P', zip[0]);
		assertEquals(204, admin.delete("/public/file/" + id).statusCode());
		// The archive is restored after the delete; it must get a new docId, which is checked by
		// requiring that the old id followed by a comma is absent.
		String restored = admin.put("/document/archive", zip, "application/zip").body(), doc = restored.replaceAll(".*\"docId\":(\\d+).*", "$1");
		assertTrue(restored.contains("\"filename\":\"h.txt\"") && !restored.contains("\"docId\":" + id + ","), restored);
		assertTrue(get("/document/attachments/" + doc).contains("\"filename\":\"logo.png\""), doc);
		assertArrayEquals(logo, admin.bytes("/public/file/" + doc + "/logo.png?path=attachment/logo.png").body());
		// The same zip is imported again through /public/documentArchive, so A now holds two
		// h.txt: the restored one and the imported one.
		assertEquals(204, admin.put("/public/documentArchive", zip, "application/zip").statusCode());
		assertTrue(get("/document/query?query=" + Http.enc(ROOT + "/A/filename=h.txt")).contains("\"count\":2"));
	}

	@Test
	void aDocumentTakenBackFromTheRecycleBinListsItsAttachments() {
		String id = upload(admin, "A/bin.txt", "binned");
		User user = tx(db -> db.resolve(User.class, "Administrator"));
		Repository repo = Kernel.get(Repository.class);
		repo.call(user, s -> s.getDocument(id).attachments().add("kept.txt", new ByteArrayInputStream("kept".getBytes())));
		assertEquals(204, admin.delete("/public/file/" + id).statusCode());
		// The recycle-bin copy is found by its title, which is the folder path plus the original
		// id in parentheses, e.g. Docs123/A (45).
		Object trash = row("SELECT docId FROM document WHERE title = ?", ROOT + "/A (" + id + ")").get("docId");
		// Restoring the trashed copy gives back a document, whose id is used to list its
		// attachments.
		long doc = repo.call(user, s -> s.restore(s.getDocument(trash.toString())).getDocId());
		assertTrue(get("/document/attachments/" + doc).contains("\"filename\":\"kept.txt\""), "" + doc);
		assertEquals("kept", get("/public/file/" + doc + "/kept.txt?path=attachment/kept.txt"));
	}

	@Test
	void aCopyWithItsNotesListsThemInTheirOrder() {
		String id = upload(admin, "A/noted.txt", "noted");
		Repository repo = Kernel.get(Repository.class);
		User user = tx(db -> db.resolve(User.class, "Administrator"));
		repo.call(user, s -> s.getDocument(id).notes().add("first"));
		repo.call(user, s -> s.getDocument(id).notes().add("second"));
		CopyOptions options = new CopyOptions();
		options.setIncludeNotes(true);
		// Copies to B with the document's own DTO and notes included; save returns the copy, whose
		// id is read.
		long copy = repo.call(user, s -> s.getDocument(id).copyTo(ROOT + "/B", s.getDocument(id).getDTO(), options).save().getDocId());
		String notes = get("/document/notes/" + copy);
		int second = notes.indexOf("\"note\":\"second\"");
		// newest first, as the original lists them
		assertTrue(second >= 0 && second < notes.indexOf("\"note\":\"first\""), notes);
	}

	@Test
	void aCopyToAFolderNotYetMadeMakesIt() {
		String id = upload(admin, "A/copied.txt", "copied");
		Kernel.get(Repository.class).call(tx(db -> db.resolve(User.class, "Administrator")),
				s -> s.getDocument(id).copyTo(ROOT + "/New", s.getDocument(id).getDTO()).save());
		// The New folder didn't exist before the copy; the file is reached by folder path and
		// filename, then by filename again as the served name.
		assertEquals("copied", get("/public/file/" + ROOT + "/New/copied.txt/copied.txt"));
	}

	@Test
	void aTenantsDocumentDeletedFromItsTrashIsGone() {
		String login = tenantUser("tentr"), tenant = "Ten" + login;
		try {
			Http user = new Http().login(login, "Pw#" + login);
			// The tenant user names the folder just In, and the answer body is the new id.
			String id = user.put("/public/file/In/a.txt", "a".getBytes(), "text/plain").body();
			assertEquals(204, user.delete("/public/file/" + id).statusCode());
			// The trash copy's title carries the tenant's full path.
			Object trash = row("SELECT docId FROM document WHERE title = ?", tenant + "/In (" + id + ")").get("docId");
			// deleted from the tenant's own Trash it is gone, not trashed once more
			assertEquals(204, user.delete("/public/file/" + trash).statusCode());
			// No document is left whose title starts with the tenant's path.
			assertEquals(0, ((Number) row("SELECT count(*) n FROM document WHERE title LIKE ?", tenant + "/%").get("n")).intValue());
		} finally {
			RunningServer.sql("UPDATE users SET active = 0 WHERE name = ?", login);
		}
	}

	@Test
	void aTenantsFolderNamedByItsFullPathIsMadeInItsTenant() {
		String login = tenantUser("tenfp"), tenant = "Ten" + login;
		try {
			Http user = new Http().login(login, "Pw#" + login);
			// the program names the tenant's folder by its full path, and the tenant makes and fills a sub-folder by it
			assertTrue(user.get("/node/info/In").body().contains("\"path\":\"" + tenant + "/In\""));
			assertEquals(204, user.put("/public/node/" + tenant + "/In/Sub", new byte[0], "text/plain").statusCode());
			assertEquals(200, user.put("/public/file/" + tenant + "/In/Sub/s.txt", "s".getBytes(), "text/plain").statusCode());
			// Listing and querying accept the short In path as well.
			assertTrue(user.get("/node/list?node=In").body().contains("\"text\":\"Sub\""));
			assertTrue(user.get("/document/query?query=" + Http.enc("In/Sub/")).body().contains("\"filename\":\"s.txt\""));
		} finally {
			RunningServer.sql("UPDATE users SET active = 0 WHERE name = ?", login);
		}
	}

	@Test
	void anAttachmentIsRemovedByItsAdderWhoMayDeleteHerOwn() {
		String login = portalUser("ownatt");
		try {
			assertEquals(204, admin.put("/public/node/" + ROOT + "/O", new byte[0], "text/plain").statusCode());
			// Only these three rights are given, with no general delete.
			for (Permission p : new Permission[] {Permission.READ, Permission.ADD_ATTACHMENT, Permission.DELETE_OWN_ATTACHMENT})
				grant(login, ROOT + "/O", p);
			String id = upload(admin, "O/own.txt", "own");
			User user = tx(db -> db.resolve(User.class, login));
			// The same user adds the attachment and then removes it, which the right to delete
			// one's own attachments allows.
			Kernel.get(Repository.class).call(user, s -> s.getDocument(id).attachments().add("mine.txt", new ByteArrayInputStream("m".getBytes())));
			Kernel.get(Repository.class).call(user, s -> {
				s.getDocument(id).attachments().remove("mine.txt");
				return null;
			});
			assertFalse(get("/document/attachments/" + id).contains("mine.txt"));
		} finally {
			RunningServer.sql("UPDATE users SET active = 0 WHERE name = ?", login); // gives its licence credit back
		}
	}

	@Test
	void aNoteAboveTheReadersLevelIsNotShownThroughTheNotesDocument() {
		String login = portalUser("notelevel");
		try {
			assertEquals(204, admin.put("/public/node/" + ROOT + "/L", new byte[0], "text/plain").statusCode());
			for (Permission p : new Permission[] {Permission.READ, Permission.READ_NOTE})
				grant(login, ROOT + "/L", p);
			String id = upload(admin, "L/noted.txt", "n");
			DocumentNote secret = new DocumentNote();
			secret.setNote("confidential");
			// The reader holds READ and READ_NOTE with no visibility level; the note carrying
			// level 1 must be left out while the plain note shows.
			secret.setVisibility(new DocumentVisibility(1));
			// The two add results are joined with + only so the lambda is a single expression that
			// returns a value.
			Kernel.get(Repository.class).callAsSystem(s -> s.getDocument(id).notes().add(secret) + s.getDocument(id).notes().add("plain"));
			String notes = new Http().login(login, "Pw#" + login).get("/document/notes/" + id).body();
			assertTrue(notes.contains("plain") && !notes.contains("confidential"), notes);
		} finally {
			RunningServer.sql("UPDATE users SET active = 0 WHERE name = ?", login); // gives its licence credit back
		}
	}

	@Test
	void aDocumentMadeWithoutContentTakesItsFirstContentOverHttp() {
		DocumentDTO dto = new DocumentDTO();
		dto.setFilename("bare.txt");
		// Created without content; the first POST then fills it.
		long id = Kernel.get(Repository.class).call(tx(db -> db.resolve(User.class, "Administrator")), s -> s.createDocument(ROOT + "/A", dto).getDocId());
		assertEquals(200, admin.post("/public/file/" + id, "now filled").statusCode());
		assertEquals("now filled", get("/public/file/" + id + "/bare.txt"));
	}

	@Test
	void aRemoteSessionReadsSavesAndCreatesDocuments() throws Exception {
		String rem = portalUser("rem"), f = ROOT + "/R";
		try {
			assertEquals(204, admin.put("/public/node/" + f, new byte[0], "text/plain").statusCode());
			// A note field on R lets the remote session read and set that index.
			assertEquals(200, admin.post("/dao/create/MetaModelField", "{\"name\":\"note\",\"requestedNodeId\":\"" + get("/node/info/" + f).replaceAll(".*\"nodeId\":(\\d+).*", "$1") + "\"}").statusCode());
			grant(rem, f, "Full Control");
			String id = upload(admin, "R/a.txt?note=first", "hello");
			// The remote session logs in over HTTP as the portal user holding Full Control on R.
			RemoteSessionImpl remote = new RemoteSessionImpl("http://127.0.0.1:" + RunningServer.httpPort, rem, "Pw#" + rem);
			DocumentModel doc = remote.getDocument(Long.parseLong(id));
			// Filename, index value and content are joined into one string and checked at once.
			assertEquals("a.txt first hello", doc.getFilename() + " " + doc.metadata().get("note") + " " + new String(doc.content().read().readAllBytes()));
			// Created within the last 600000 ms, ten minutes.
			assertTrue(System.currentTimeMillis() - doc.getCreatedDate().getTime() < 600000);
			// a file that is not UTF-8 text (here Latin-1) is read back byte for byte
			byte[] latin = "Gr\u00fc\u00dfe".getBytes(StandardCharsets.ISO_8859_1);
			String l = admin.put("/public/file/" + f + "/l.txt", latin, "text/plain").body();
			assertArrayEquals(latin, remote.getDocument(Long.parseLong(l)).content().read().readAllBytes());
			doc.metadata().set("note", "second");
			// save sends the changed index back, and the server's details then show it.
			doc.save();
			assertTrue(get("/document/details/" + id).contains("\"note\":\"second\""));
			// One document made with content and an index, and one with only an index; each is
			// found again by its own note value.
			long withFile = remote.createDocument(f, new DocumentDTO().filename("b.txt").content(new ByteArrayInputStream("bee".getBytes())).indexes(Map.of("note", "b"))).getDocId();
			long item = remote.createDocument(f, new DocumentDTO().filename("item").indexes(Map.of("note", "i"))).getDocId();
			assertEquals("bee", get("/document/file/" + withFile + "/b.txt"));
			assertEquals(withFile + " " + item, remote.getDocument("FROM \"" + f + "\" WHERE note = 'b'").getDocId() + " " + remote.getDocument("FROM \"" + f + "\" WHERE note = 'i'").getDocId());
		} finally {
			RunningServer.sql("UPDATE users SET active = 0 WHERE name = ?", rem); // gives its licence credit back
		}
	}

	@Test
	void aRemoteSessionReadsThePrefilledPdf() throws Exception {
		String rem = portalUser("pre"), f = ROOT + "/Pre";
		try {
			assertEquals(204, admin.put("/public/node/" + f, new byte[0], "text/plain").statusCode());
			grant(rem, f, "Full Control");
			long id = Long.parseLong(admin.put("/public/file/" + f + "/c.pdf", onePagePdf(), "application/pdf").body());
			// the server answers with the URL of a temp file, which needs the session's login
			RemoteSessionImpl remote = new RemoteSessionImpl("http://127.0.0.1:" + RunningServer.httpPort, rem, "Pw#" + rem);
			// Prefilled with empty JSON; the result must still be a PDF.
			byte[] filled = remote.getDocument(id).signature().prefill(new ByteArrayInputStream("{}".getBytes())).readAllBytes();
			assertEquals("%PDF", new String(filled, 0, 4));
		} finally {
			RunningServer.sql("UPDATE users SET active = 0 WHERE name = ?", rem); // gives its licence credit back
		}
	}

	@Test
	void queryPagingExportsAndPql() {
		// Three documents with Kind=page and Rank 0, 1 and 2 under A/Sub.
		for (int i = 0; i < 3; i++)
			upload(admin, "A/Sub/p" + i + ".txt?Kind=page&Rank=" + i, "page " + i);
		String q = "/document/query?columns=filename,Rank&sort=filename&dir=ASC&query=" + Http.enc(ROOT + "/A/Sub/Kind=page");
		// The count comes first in the answer.
		assertTrue(get(q).startsWith("{\"count\":3,"));
		// Sorted by filename ascending, start=1 with limit=1 gives only p1.
		String page = get(q + "&start=1&limit=1");
		assertTrue(page.contains("p1.txt") && !page.contains("p0.txt") && !page.contains("p2.txt"), page);
		// Each format answers JSON with a temp url that fetch follows.
		String csv = new String(fetch(get(q + "&format=csv")), StandardCharsets.UTF_8);
		assertTrue(csv.contains("p0.txt") && csv.contains("p2.txt"), csv);
		byte[] xls = fetch(get(q + "&format=excel"));
		assertEquals((byte) 0xD0, xls[0]);
		assertTrue(new String(fetch(get(q + "&format=pdf")), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
		// An unknown format is refused.
		assertNotEquals(200, admin.get(q + "&format=doc").statusCode());

		String pql = get("/document/pql?columns=filename,Rank&query=" + Http.enc("SELECT filename FROM " + ROOT + "/A* WHERE Kind = 'page' AND Rank >= 1 ORDER BY Rank DESC"));
		// Rank >= 1 sorted descending gives p2 then p1; each row holds filename, Rank, and a
		// trailing number.
		assertTrue(pql.matches("\\{\"items\":\\[\\[\"p2.txt\",\"2\",\"\\d+\"],\\[\"p1.txt\",\"1\",\"\\d+\"]],\"count\":2}"), pql);
		// The quoted folder without a star covers A alone, and the pages are in Sub, so the count
		// is 0, whereas A* above found them.
		assertTrue(get("/document/pql?query=" + Http.enc("SELECT filename FROM '" + ROOT + "/A' WHERE Kind = 'page'")).contains("\"count\":0"));
		String meta = get("/document/pql?includeMetadata=true&includeNodes=true&query=" + Http.enc("SELECT filename, Rank FROM '" + ROOT + "/A'"));
		// includeMetadata and includeNodes add metadata and nodes arrays, and the nodes list Sub.
		assertTrue(meta.contains("\"metadata\":[") && meta.contains("\"nodes\":[") && meta.contains("Sub"), meta);
	}

	@Test
	void previewsOfTextPdfAndStoredEmail() throws Exception {
		String txt = upload(admin, "A/v.txt", "view me");
		// A text preview just points at the file's URL.
		assertTrue(get("/preview/" + txt).contains("\"url\":\"/document/file/" + txt + "/v.txt\""));
		String p = admin.put("/public/file/" + ROOT + "/A/v.pdf", onePagePdf(), "application/pdf").body();
		assertTrue(get("/preview/" + p).contains("\"type\":\"pdf\""));
		// One page of the PDF rendered as an image at 30 dpi; bytes 1 to 3 of the answer read PNG.
		HttpResponse<byte[]> png = admin.bytes("/document/file/" + p + "/v.pdf?image=true&dpi=30");
		assertEquals(200, png.statusCode());
		assertEquals("PNG", new String(png.body(), 1, 3, StandardCharsets.ISO_8859_1));

		// A multipart message with an HTML body and a text file attachment.
		String eml = "From: Alice <alice@example.com>\r\nTo: bob@example.com\r\nSubject: Quarterly\r\nMIME-Version: 1.0\r\n"
				+ "Content-Type: multipart/mixed; boundary=\"B\"\r\n\r\n--B\r\nContent-Type: text/html\r\n\r\n<p>Hello <b>Bob</b></p>\r\n"
				+ "--B\r\nContent-Type: text/plain\r\nContent-Disposition: attachment; filename=\"note.txt\"\r\n\r\nattached\r\n--B--\r\n";
		String m = upload(admin, "A/m.eml", eml);
		// The preview of a stored email points at generated HTML.
		assertTrue(get("/preview/" + m).contains("/preview/generate/" + m + "/preview.html"));
		String html = get("/preview/generate/" + m + "/preview.html");
		assertTrue(html.contains("Quarterly") && html.contains("<b>Bob</b>") && html.contains("note.txt"), html);
		// threaded: through the shipped email-threads.gsp and email-preview.gsp
		EmailNotifierTest.prop("email.preview.threads", "true");
		try {
			html = get("/preview/generate/" + m + "/preview.html");
			// The threaded view links the attachment by a path ending in /note.txt.
			assertTrue(html.contains("Quarterly") && html.contains("<b>Bob</b>") && html.contains("/note.txt\">note.txt</a>"), html);
		} finally {
			EmailNotifierTest.prop("email.preview.threads", null);
		}
		String att = get("/document/attachments/" + m);
		assertTrue(att.contains("\"filename\":\"note.txt\""));
		// The attachment is stored under attachments/note.txt.
		assertEquals("attached", get("/document/file/" + m + "/note.txt?path=attachments/note.txt"));
		// the link the list gives
		assertEquals("attached", get(att.replaceAll(".*\"url\":\"([^\"]+)\".*", "$1")));
	}

	@Test
	void theThreadedPreviewOfAnEmailIsRefusedToAReaderWithoutReadContent() {
		String login = portalUser("norc");
		// Uploading to NoRc also makes the folder.
		String m = upload(admin, "NoRc/m.eml", "From: a@example.com\r\nSubject: H\r\nContent-Type: text/html\r\n\r\n<p>the body</p>\r\n");
		// Only READ is given, with no READ_CONTENT.
		grant(login, ROOT + "/NoRc", Permission.READ);
		Http reader = new Http().login(login, "Pw#" + login);
		EmailNotifierTest.prop("email.preview.threads", "true");
		try {
			HttpResponse<String> r = reader.get("/preview/generate/" + m + "/preview.html");
			assertFalse(r.body().contains("the body"), r.body());
			assertEquals(307, r.statusCode(), "to the no-access page, as the plain preview answers");
		} finally {
			EmailNotifierTest.prop("email.preview.threads", null);
			RunningServer.sql("UPDATE users SET active = 0 WHERE name = ?", login);
		}
	}

	@Test
	void anEmailAttachmentNamedWithAHashOpensFromTheThreadedPreview() {
		String m = upload(admin, "A/h.eml", "From: a@example.com\r\nSubject: H\r\nContent-Type: multipart/mixed; boundary=\"B\"\r\n\r\n--B\r\n"
				+ "Content-Type: text/plain\r\n\r\nbody\r\n--B\r\nContent-Type: text/plain\r\nContent-Disposition: attachment; filename=\"Invoice #12.txt\"\r\n\r\ntwelve\r\n--B--\r\n");
		EmailNotifierTest.prop("email.preview.threads", "true");
		try {
			// (?s) lets .* cross line breaks, so the href just before Invoice is cut out.
			String href = get("/preview/generate/" + m + "/preview.html").replaceAll("(?s).*<a href=\"([^\"]+)\">Invoice.*", "$1");
			// as a browser follows it: spaces sent as %20, what follows a # kept as the fragment
			assertEquals("twelve", get(href.replace(" ", "%20")));
		} finally {
			EmailNotifierTest.prop("email.preview.threads", null);
		}
	}

	@Test
	void anEarlierVersionOfAStoredEmailIsPreviewedAsItWas() {
		String eml = "From: a@example.com\r\nSubject: V\r\nContent-Type: text/html\r\n\r\n<p>%s</p>\r\n";
		String m = upload(admin, "A/v.eml", String.format(eml, "first words"));
		assertEquals(200, admin.post("/public/file/" + m, String.format(eml, "second words")).statusCode());
		// A version label renders that version, while preview.html renders the current one.
		assertTrue(get("/preview/generate/" + m + "/0.1").contains("first words"));
		assertTrue(get("/preview/generate/" + m + "/preview.html").contains("second words"));
	}

	@Test
	void theImageOfASignatureTemplateIsServedAtTheLinkTheSignatureGives() {
		String t = "sig" + System.nanoTime();
		// Made as System under System/templates, with logo.png attached and referenced as
		// cid:@{logo.png}.
		tx(db -> Kernel.get(Repository.class).callAsSystem(s -> s.createDocument("System/templates", t + ".ftl",
				new ByteArrayInputStream("<img src=\"cid:@{logo.png}\">".getBytes())).attachments().add("logo.png", new ByteArrayInputStream("PNG!".getBytes()))));
		String signature = get("/preview/signature?domain=" + t);
		// The signature rewrites the cid into a /preview/cid link named after the template, and
		// that link serves the attachment.
		assertTrue(signature.contains("src=\"/preview/cid/signature-" + t + ".ftl/logo.png\""), signature);
		assertEquals("PNG!", get("/preview/cid/signature-" + t + ".ftl/logo.png"));
	}

	@Test
	void aDeletedSignatureTemplateIsNoLongerRendered() {
		String t = "gone" + System.nanoTime();
		String id = admin.put("/public/file/System/templates/" + t + ".ftl", "Regards from the deleted one".getBytes(), "text/plain").body();
		assertEquals("Regards from the deleted one", get("/preview/signature?domain=" + t));
		assertEquals(204, admin.delete("/public/file/" + id).statusCode());
		// the default signature, as for a domain that never had a template, once the cache observed the delete
		RunningServer.poll(() -> {
			HttpResponse<String> r = admin.get("/preview/signature?domain=" + t);
			return r.statusCode() == 200 && !r.body().contains("deleted one");
		});
	}

	@Test
	void listLookupsAndNodeDataSource() throws InterruptedException {
		String name = "Colours" + System.nanoTime();
		// The list's id is cut from the create answer.
		String list = admin.post("/dao/create/ListIndex", "{\"name\":\"" + name + "\",\"description\":\"c\"}").body();
		String listId = list.replaceAll(".*\"listIndexId\":(\\d+).*", "$1");
		for (String v : new String[]{"Red", "Green", "Grey"})
			assertEquals(200, admin.post("/dao/create/ListIndexValue", "{\"listIndex\":\"" + listId + "\",\"value\":\"" + v + "\",\"description\":\"" + v + "\"}").statusCode());
		// The filter matches the start of a value regardless of case: gr gives Green and Grey but
		// not Red.
		String found = get("/listIndex/list?listIndexId=" + name + "&filter=gr");
		assertTrue(found.contains("Green") && found.contains("Grey") && !found.contains("Red"), found);
		// Looked up by id, re matches only Red.
		assertTrue(get("/listIndex/query?listIndexId=" + listId + "&filter=re").contains("\"count\":1"));
		// Without listIndexId the request is refused.
		assertNotEquals(200, admin.get("/listIndex/list").statusCode());
		// a DB_LOOKUP field, made with its SQL through the DAO, is looked up by its id
		String field = admin.post("/dao/create/MetaModelField", "{\"name\":\"Who\",\"indexType\":\"DB_LOOKUP\",\"requestedNodeId\":\""
				+ get("/node/info/" + ROOT + "/B").replaceAll(".*\"nodeId\":(\\d+).*", "$1")
				+ "\",\"properties\":\"{\\\"sql\\\":\\\"SELECT name FROM users WHERE name = '${filter}'\\\"}\"}").body();
		// The lookup id is metaModelField_ followed by the field id.
		String lookup = "/listIndex/query?filter=Administrator&listIndexId=metaModelField_" + field.replaceAll(".*\"fieldId\":(\\d+).*", "$1");
		// Polls every 100 ms for up to 10 seconds until the lookup answers 200.
		for (long end = System.currentTimeMillis() + 10000; admin.get(lookup).statusCode() != 200 && System.currentTimeMillis() < end;)
			Thread.sleep(100);
		assertEquals("{\"count\":1,\"items\":[{\"name\":\"Administrator\"}]}", get(lookup));

		// Two documents: one whose Code is ds plus the list name, and one whose Code starts with a
		// backslash, URL-encoded.
		upload(admin, "A/ds.txt?Code=ds" + name, "ds");
		upload(admin, "A/bs.txt?Code=" + Http.enc("b\\" + name), "bs");
		String ds = "ds" + System.nanoTime();
		// A NODE data source whose query fills ${code} from the request parameter.
		assertEquals(200, admin.post("/dao/create/DataSource", "{\"name\":\"" + ds + "\",\"type\":\"NODE\",\"query\":\"SELECT filename, Code FROM '"
				+ ROOT + "/A' WHERE Code = '${code}'\"}").statusCode());
		// the data source is registered by an observer after the create commits
		for (long end = System.currentTimeMillis() + 10000; admin.get("/data/" + ds + "?code=x").statusCode() != 200 && System.currentTimeMillis() < end;)
			Thread.sleep(100);
		assertEquals("[{\"filename\":\"ds.txt\",\"Code\":\"ds" + name + "\"}]", get("/data/" + ds + "?code=ds" + name));
		// A value carrying quotes and OR finds nothing, because it stays inside the quoted text.
		assertEquals("[]", get("/data/" + ds + "?code=" + Http.enc("x' OR '1'='1")));
		// a backslash, escaped for the query like a quote, is still found
		assertEquals("[{\"filename\":\"bs.txt\",\"Code\":\"b\\\\" + name + "\"}]", get("/data/" + ds + "?code=" + Http.enc("b\\" + name)));
		// a removed data source is no longer served
		admin.post("/dao/remove/DataSource/" + ds, "");
		for (long end = System.currentTimeMillis() + 10000; admin.get("/data/" + ds + "?code=x").statusCode() == 200 && System.currentTimeMillis() < end;)
			Thread.sleep(100);
		assertNotEquals(200, admin.get("/data/" + ds + "?code=x").statusCode());
	}

	@Test
	void aLookupFilterWithABackslashStaysInsideItsText() {
		String field = admin.post("/dao/create/MetaModelField", "{\"name\":\"Whom\",\"indexType\":\"DB_LOOKUP\",\"requestedNodeId\":\""
				+ get("/node/info/" + ROOT + "/B").replaceAll(".*\"nodeId\":(\\d+).*", "$1")
				+ "\",\"properties\":\"{\\\"sql\\\":\\\"SELECT name FROM users WHERE name = '${filter}'\\\"}\"}").body();
		String lookup = "/listIndex/query?listIndexId=metaModelField_" + field.replaceAll(".*\"fieldId\":(\\d+).*", "$1") + "&filter=";
		// Waits until the lookup field answers.
		RunningServer.poll(() -> admin.get(lookup + "Administrator").statusCode() == 200);
		// MariaDB reads a backslash as an escape: doubling the quote alone let this filter end the text and find every user
		assertEquals("{\"count\":0,\"items\":[]}", get(lookup + Http.enc("x\\' OR 1=1 -- ")));
	}

	@Test
	void aRefusedListValueRenameLeavesTheLookupAsItWas() {
		String name = "Regions" + System.nanoTime(), west = null;
		String listId = admin.post("/dao/create/ListIndex", "{\"name\":\"" + name + "\"}").body().replaceAll(".*\"listIndexId\":(\\d+).*", "$1");
		for (String v : new String[]{"North", "West"})
			west = admin.post("/dao/create/ListIndexValue", "{\"listIndex\":\"" + listId + "\",\"value\":\"" + v + "\",\"description\":\"" + v + "\"}").body().replaceAll(".*\"valueId\":(\\d+).*", "$1");
		// Renaming West's description to North, which the other value already uses, is refused.
		assertNotEquals(200, admin.post("/dao/update/ListIndexValue/" + west, "{\"description\":\"North\"}").statusCode());
		assertTrue(get("/listIndex/list?listIndexId=" + name + "&filter=wes").contains("\"West\""));
		assertEquals(200, admin.post("/dao/update/ListIndexValue/" + west, "{\"description\":\"East\"}").statusCode());
		// After the rename to East, wes finds nothing (total 0) and eas finds East.
		assertTrue(get("/listIndex/list?listIndexId=" + name + "&filter=wes").contains("\"total\":0"));
		assertTrue(get("/listIndex/list?listIndexId=" + name + "&filter=eas").contains("\"East\""));
	}

	@Test
	void aJdbcDataSourceConnectsWithItsChangedPassword() throws InterruptedException {
		String ds = "jdbc" + System.nanoTime(), data = "/data/" + ds;
		// Created with a wrong password, so it first fails to connect.
		admin.post("/dao/create/DataSource", "{\"name\":\"" + ds + "\",\"type\":\"JDBC\",\"url\":\"jdbc:mariadb://127.0.0.1:3306/"
				+ System.getProperty("db.database") + "\",\"username\":\"root\",\"password\":\"wrong\",\"query\":\"SELECT 1 AS one\"}");
		// its pool is made as it is saved (once loaded); the password put right is the one it then connects with
		for (long end = System.currentTimeMillis() + 10000; admin.get(data).body().contains("Invalid data source") && System.currentTimeMillis() < end;)
			Thread.sleep(100);
		admin.post("/dao/update/DataSource/" + ds, "{\"password\":\"\"}");
		// After the password is changed, polls until the data source answers 200.
		for (long end = System.currentTimeMillis() + 10000; admin.get(data).statusCode() != 200 && System.currentTimeMillis() < end;)
			Thread.sleep(100);
		assertEquals("[{\"one\":1}]", get(data));
	}

	@Test
	void readAndWritePermissionsOfAFolder() {
		// open is in A and hidden is in B; the new user is only granted A.
		String open = upload(admin, "A/open.txt", "open"), hidden = upload(admin, "B/hidden.txt", "hidden");
		String login = "docsreader" + System.nanoTime() % 100000;
		// the trial's one Full user beside the Administrator, made inactive again after
		assertEquals(200, admin.post("/dao/create/User", "{\"name\":\"" + login + "\",\"login\":\"" + login + "\",\"password\":\"Pw#" + login + "\"}").statusCode());
		try {
			grant(login, ROOT + "/A", Permission.READ);
			grant(login, ROOT + "/A", Permission.READ_CONTENT);
			// a root folder the user reaches through two of its sub-folders is listed once
			assertEquals(204, admin.put("/public/node/" + ROOT + "/C", new byte[0], "text/plain").statusCode());
			grant(login, ROOT + "/C", Permission.READ);
			Http user = new Http().login(login, "Pw#" + login);
			// READ_CONTENT on A lets the user read open's content.
			assertEquals("open", user.get("/public/file/" + open + "/open.txt").body());
			assertTrue(user.get("/document/query?query=" + Http.enc(ROOT + "/A")).body().contains("open.txt"));
			// The user sees B as empty.
			assertTrue(user.get("/document/query?query=" + Http.enc(ROOT + "/B")).body().startsWith("{\"count\":0"));
			String roots = user.get("/document/query?includeNodes=true&query=*root*").body();
			// split with limit -1 keeps a trailing empty piece, so the number of pieces minus one
			// is exactly how many times ROOT appears.
			assertEquals(1, roots.split("\"docId\":\"" + ROOT + "\"", -1).length - 1, roots);
			// B's document stays hidden from PQL, details and download alike.
			assertFalse(user.get("/document/pql?query=" + Http.enc("SELECT filename FROM " + ROOT + "*")).body().contains("hidden.txt"));
			assertFalse(user.get("/document/details/" + hidden).body().contains("\"docId\""));
			assertNotEquals("hidden", user.get("/public/file/" + hidden + "/hidden.txt").body());
			// With read rights only, uploading, changing indexes and triggering are all refused,
			// and nothing was written.
			assertNotEquals(200, user.put("/public/file/" + ROOT + "/A/mine.txt", "x".getBytes(), "text/plain").statusCode());
			assertNotEquals(204, user.form("/public/indexes/" + open, Map.of("Name", "changed")).statusCode());
			assertNotEquals(200, user.post("/document/trigger/" + open, "{}").statusCode());
			assertTrue(get("/document/query?query=" + Http.enc(ROOT + "/A/filename=mine.txt")).contains("\"count\":0"));
		} finally {
			// Deactivated through an entity statement with a named parameter instead of plain SQL.
			tx(db -> db.execute("UPDATE User u SET u.active = false WHERE u.name = :n", "n", login));
		}
	}

	@Test
	void aFolderReachedThroughTwoOfItsSubFoldersIsListedOnceBesideAPql() {
		String login = portalUser("pqlnodes");
		try {
			for (String sub : new String[] {"X/Y1", "X/Y2"}) {
				assertEquals(204, admin.put("/public/node/" + ROOT + "/" + sub, new byte[0], "text/plain").statusCode());
				grant(login, ROOT + "/" + sub, Permission.READ);
			}
			String nodes = new Http().login(login, "Pw#" + login).get("/document/pql?includeNodes=true&query=" + Http.enc("SELECT filename FROM '" + ROOT + "'")).body();
			// X is reached through Y1 and Y2 but must be listed once.
			assertEquals(1, nodes.split("\"path\":\"" + ROOT + "/X\"", -1).length - 1, nodes);
		} finally {
			RunningServer.sql("UPDATE users SET active = 0 WHERE name = ?", login); // gives its licence credit back
		}
	}

	@Test
	void aSubFoldersMappingStillGrantsItOnceItsParentIsMoved() {
		String login = portalUser("movedsub");
		try {
			assertEquals(204, admin.put("/public/node/" + ROOT + "/M/Sub", new byte[0], "text/plain").statusCode());
			upload(admin, "M/Sub/m.txt", "m");
			grant(login, ROOT + "/M/Sub", Permission.READ);
			// Moves M under B through NodeDao as System; the grant was made on M/Sub.
			Kernel.get(Repository.class).callAsSystem(s -> Kernel.get(DbManager.class).getDao(Node.class, NodeDao.class).move(s.getNode(ROOT + "/M").getNode(), s.getNode(ROOT + "/B").getNode()));
			Http user = new Http().login(login, "Pw#" + login);
			// Polls until the user finds m.txt under its new path.
			RunningServer.poll(() -> user.get("/document/query?query=" + Http.enc(ROOT + "/B/M/Sub")).body().contains("m.txt"));
		} finally {
			RunningServer.sql("UPDATE users SET active = 0 WHERE name = ?", login); // gives its licence credit back
		}
	}

	@Test
	void aFolderGivenAnotherParentThroughTheDaoIsSearchedThere() {
		assertEquals(204, admin.put("/public/node/" + ROOT + "/Mv/In", new byte[0], "text/plain").statusCode());
		upload(admin, "Mv/In/mv.txt", "mv");
		String mv = get("/node/info/" + ROOT + "/Mv").replaceAll(".*\"nodeId\":(\\d+).*", "$1");
		String b = get("/node/info/" + ROOT + "/B").replaceAll(".*\"nodeId\":(\\d+).*", "$1");
		// Only parentNodeId is updated through the DAO; searching under B then finds the moved
		// folder's content.
		assertEquals(200, admin.post("/dao/update/Node/" + mv, "{\"parentNodeId\":\"" + b + "\"}").statusCode());
		RunningServer.poll(() -> admin.get("/document/pql?query=" + Http.enc("SELECT filename FROM " + ROOT + "/B*")).body().contains("mv.txt"));
	}

	@Test
	void aFolderIsMovedIntoASiblingWhoseNameBeginsWithItsOwn() {
		// Pre and Prefix share the beginning Pre, which is what the move into Prefix exercises.
		for (String node : new String[] {"Pre/In", "Prefix"})
			assertEquals(204, admin.put("/public/node/" + ROOT + "/" + node, new byte[0], "text/plain").statusCode());
		// Commits the thread's transaction so the move sees the folders just made over HTTP.
		Kernel.get(DbManager.class).commitTx();
		Kernel.get(Repository.class).callAsSystem(s -> Kernel.get(DbManager.class).getDao(Node.class, NodeDao.class).move(s.getNode(ROOT + "/Pre").getNode(), s.getNode(ROOT + "/Prefix").getNode()));
		// the sub-folder's new path is known to the resolver soon after
		RunningServer.poll(() -> admin.get("/node/info/" + ROOT + "/Prefix/Pre/In").body().contains("\"path\":\"" + ROOT + "/Prefix/Pre/In\""));
	}

	@Test
	void aVisibilityLevelMadeThroughDaoIsGivenToMappingsAndDocuments() {
		// The id is 10 plus nanoTime modulo 1000000, so it lies between 10 and 1000009.
		String level = "Level" + System.nanoTime(), id = "" + (10 + System.nanoTime() % 1000000);
		assertEquals(200, admin.post("/dao/create/DocumentVisibility", "{\"visibilityId\":\"" + id + "\",\"description\":\"" + level + "\"}").statusCode());
		// The mapping names the folder by path and the level by its description.
		assertEquals(200, admin.post("/dao/create/PermissionMapping", "{\"objectName\":\"node\",\"objectId\":\"" + ROOT + "/B\",\"user\":\"Administrator\",\"role\":\"Full Control\",\"visibility\":\"" + level + "\"}").statusCode());
		String doc = upload(admin, "B/level.txt?visibility=" + level, "x");
		// The upload's visibility index, given as the level's description, is stored as that
		// level's id.
		assertEquals(Integer.valueOf(id), row("SELECT visibilityId FROM document WHERE docId = ?", Long.valueOf(doc)).get("visibilityId"));
	}

	@Test
	void aFolderMappingUpdatedToAnotherFolderGrantsThatFolder() {
		String from = "From" + System.nanoTime(), to = "To" + System.nanoTime();
		for (String node : new String[] {from, to})
			assertEquals(204, admin.put("/public/node/" + node, new byte[0], "text/plain").statusCode());
		// The mapping is made on from, and its permissionId is cut from the answer.
		String made = admin.post("/dao/create/PermissionMapping", "{\"objectName\":\"node\",\"objectId\":\"" + from + "\",\"user\":\"Administrator\",\"role\":\"Full Control\"}").body();
		String id = made.replaceAll(".*\"permissionId\":(\\d+).*", "$1");
		// Pointing the mapping at to moves the grant: uploads to to succeed and uploads to from
		// are refused.
		assertEquals(200, admin.post("/dao/update/PermissionMapping/" + id, "{\"objectId\":\"" + to + "\"}").statusCode());
		assertEquals(200, admin.put("/public/file/" + to + "/a.txt", "x".getBytes(), "text/plain").statusCode());
		assertNotEquals(200, admin.put("/public/file/" + from + "/b.txt", "x".getBytes(), "text/plain").statusCode());
		assertTrue(get("/node/list").contains("\"text\":\"" + to + "\""));
	}

	@Test
	void aUserContextMappingServesTheDocumentsAllocatedToTheUser() {
		String login = portalUser("docsalloc");
		assertEquals(204, admin.put("/public/node/" + ROOT + "/U", new byte[0], "text/plain").statusCode());
		// USER-context mappings: READ and READ_CONTENT apply to documents allocated to the user.
		for (String p : new String[] {"READ", "READ_CONTENT"})
			assertEquals(200, admin.post("/dao/create/PermissionMapping", "{\"objectName\":\"node\",\"objectId\":\"" + ROOT + "/U\",\"user\":\"" + login
					+ "\",\"permission\":\"" + p + "\",\"context\":\"USER\"}").statusCode());
		// mine is allocated to the user through the user index, and other is not.
		String mine = upload(admin, "U/mine.txt?user=" + login, "mine"), other = upload(admin, "U/other.txt", "other");
		Http user = new Http().login(login, "Pw#" + login);
		assertEquals("mine", user.get("/public/file/" + mine + "/mine.txt").body());
		assertNotEquals("other", user.get("/public/file/" + other + "/other.txt").body());
	}

	@Test
	void aRoleGivenInTheCreatorContextLetsAClerkUploadAndWorkOnHerDocument() {
		String fay = portalUser("fay"), clerks = "Clerks" + fay;
		try {
			assertEquals(204, admin.put("/public/node/" + ROOT + "/C", new byte[0], "text/plain").statusCode());
			// The group and the role share one name; the role carries five rights and is mapped in
			// the CREATOR context.
			admin.post("/dao/create/Group", "{\"name\":\"" + clerks + "\"}");
			admin.post("/dao/create/Role", "{\"name\":\"" + clerks + "\",\"permissions\":\"READ,SEE,WRITE,IMPORT,READ_CONTENT\"}");
			assertEquals(200, admin.post("/dao/create/PermissionMapping", "{\"objectName\":\"node\",\"objectId\":\"" + ROOT + "/C\",\"group\":\"" + clerks
					+ "\",\"role\":\"" + clerks + "\",\"context\":\"CREATOR\"}").statusCode());
			Http user = new Http().login(fay, "Pw#" + fay);
			// Before joining the group, the user's upload is refused.
			assertNotEquals(200, user.put("/public/file/" + ROOT + "/C/refused.txt", "x".getBytes(), "text/plain").statusCode());
			admin.post("/dao/create/UserGroup", "{\"user\":\"" + fay + "\",\"group\":\"" + clerks + "\"}");
			String doc = upload(user, "C/mine.txt", "mine");
			// As the document's creator, the user may store a new version of it.
			assertEquals(200, user.post("/public/file/" + doc, "mine v2").statusCode());
			assertEquals("mine v2", user.get("/document/file/" + doc + "/mine.txt").body());
		} finally {
			RunningServer.sql("UPDATE users SET active = 0 WHERE name = ?", fay); // gives its licence credit back
		}
	}

	@Test
	void folderMappingsGivenByPathOrById() {
		String byPath = "Path" + System.nanoTime(), byId = "Id" + System.nanoTime();
		for (String node : new String[] {byPath + "/Sub", byId + "/Sub"})
			assertEquals(204, admin.put("/public/node/" + node, new byte[0], "text/plain").statusCode());
		// A new root folder refuses uploads until it is mapped.
		assertNotEquals(200, admin.put("/public/file/" + byPath + "/Sub/refused.txt", "x".getBytes(), "text/plain").statusCode());
		// One folder is mapped by its path and the other by its numeric id, read from the node
		// table.
		for (String node : new String[] {byPath, row("SELECT nodeId FROM node WHERE name = ?", byId).get("nodeId").toString()})
			assertEquals(200, admin.post("/dao/create/PermissionMapping", "{\"objectName\":\"node\",\"objectId\":\"" + node
					+ "\",\"user\":\"Administrator\",\"role\":\"Full Control\"}").statusCode());
		for (String file : new String[] {byPath + "/a.txt", byPath + "/Sub/b.txt", byId + "/Sub/c.txt"})
			assertEquals(200, admin.put("/public/file/" + file, "x".getBytes(), "text/plain").statusCode(), file);
		assertTrue(get("/node/list").contains("\"text\":\"" + byPath + "\""));
	}
}
