/*
 * Tests data-pack import, YAML entity import and export over HTTP, and the bulk, CSV, node, entity
 * and list-value importers and exporters, all against one server started once for the class. Work
 * reaches the server in three ways: sys runs code as the system user inside the server's process,
 * run wraps a Groovy script in a pack so it runs the way a pack's script does, and Http calls
 * drive the REST endpoints as the logged-in Administrator. Every outcome is checked with raw SQL
 * through sql, which commits around each query so it sees what the other paths wrote. Every name
 * the tests create carries the suffix U, so tests share one database without matching each other's
 * rows or rows left by earlier runs.
 */
package com.dorsatec.importers;

import static org.junit.jupiter.api.Assertions.*;

import com.dorsatec.DocumentModel;
import com.dorsatec.Http;
import com.dorsatec.Repository;
import com.dorsatec.RunningServer;
import com.dorsatec.Session;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Data packs, YAML entities, and the importers and exporters as a user runs them: from a data pack's Groovy script. */
class ImportExportTest {
	/**
	 * Suffix for this run: "x" followed by the nano time in base 36. It is appended to every
	 * folder, list, group, user and title the tests create, so no query here can match a row from
	 * another test or an earlier run.
	 */
	static final String U = "x" + Long.toString(System.nanoTime(), 36);

	/**
	 * Runs once before any test, because every test needs a started server, Kernel and database.
	 */
	@BeforeAll
	static void start() {
		RunningServer.start();
	}

	/**
	 * Runs f as the system user and commits afterwards, so what f wrote is visible to the separate
	 * reads done by sql and by the HTTP endpoints. The result of f is passed back unchanged.
	 */
	static <T> T sys(Function<Session, T> f) {
		T t = Kernel.get(Repository.class).callAsSystem(f);
		Kernel.get(DbManager.class).commitTx();
		return t;
	}

	/**
	 * Commits before the query so this thread's pending writes are visible to it, and commits
	 * again after so the read leaves no transaction open. Each row is a map from column name to
	 * value, and the tests compare the list's toString, e.g. "[{filename=a.txt, title=...}]".
	 */
	static List<Map> sql(String sql, Object... args) {
		DbManager db = Kernel.get(DbManager.class);
		db.commitTx();
		List<Map> rows = db.querySql(sql, args);
		db.commitTx();
		return rows;
	}

	/** A zip of name, text pairs (a name ending in / is a folder; a byte[] is written as is). */
	static byte[] zip(Object... entries) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			// Steps two at a time: entries[i] is the entry name and entries[i + 1] is its content.
			// The arguments must therefore come in pairs, because an odd count reads past the end
			// of the array.
			for (int i = 0; i < entries.length; i += 2) {
				z.putNextEntry(new ZipEntry((String) entries[i]));
				// A null content writes no bytes, which is how folder entries such as "D.../" are
				// given. A byte[] is written as is; anything else is written as its toString in
				// UTF-8.
				if (entries[i + 1] != null)
					z.write(entries[i + 1] instanceof byte[] ? (byte[]) entries[i + 1] : entries[i + 1].toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		// Read only after the try block has closed the ZipOutputStream, because closing writes the
		// zip's central directory; before that the bytes are not a complete archive.
		return out.toByteArray();
	}

	/**
	 * Imports the zip as the system user with a null target folder, so the pack's paths are placed
	 * from the root. The return value is what importDataPack answers, which the first test shows
	 * is the text of the pack's PT-SCRIPTS/message.txt.
	 */
	static String pack(Object... entries) throws Exception {
		byte[] zip = zip(entries);
		return sys(s -> s.importDataPack(null, "p.zip", new ByteArrayInputStream(zip)));
	}

	/**
	 * Stores the script in a pack as PT-SCRIPTS/run.groovy, after imports and two variables the
	 * script can use: db, the DbManager, and admin, the Administrator user resolved by name. A
	 * script that throws fails the import (see the bad SQL script below), so a failing script
	 * fails the test.
	 */
	static String run(String groovy) throws Exception {
		return pack("PT-SCRIPTS/run.groovy", "import com.dorsatec.*; import com.dorsatec.kernel.*; import com.dorsatec.importers.*\n"
				+ "def db = Kernel.get(com.dorsatec.kernel.db.DbManager); def admin = db.resolve(com.dorsatec.data.party.User, 'Administrator')\n" + groovy);
	}

	/**
	 * One pack carries a folder, its document, a folder csv, an items csv, a Groovy script, a SQL
	 * script, a YAML entity, a document archive and a message, and the effect of each is checked.
	 * Smaller packs then probe archive detection, csv files in deep folders, and a failing script.
	 */
	@Test
	void dataPackImportsFoldersDocumentsIndexesItemsAndScripts() throws Exception {
		String d = "D" + U;
		// Exports a saved document to get a real document archive. Its data.xml and source entries
		// are reused below to build archives by hand.
		byte[] archive = sys(s -> {
			DocumentModel doc = s.createDocument("System/A" + U, "arch.txt", new ByteArrayInputStream("archived".getBytes()));
			doc.metadata().set("title", "Arch " + U);
			doc.save();
			// The file is read into bytes inside the system call, because exportDocumentArchive
			// hands back a File.
			return bytes(s.exportDocumentArchive(doc).getFile());
		});
		// Only checks that data.xml and source are present; the archive may hold other entries as
		// well.
		assertTrue(new TreeSet<>(entries(archive)).containsAll(Arrays.asList("data.xml", "source")));
		// D.csv is named after its folder and sets a.txt's title by filename. D.items.csv makes an
		// item whose title is "item ..." and whose filename, per the assertion, is "item".
		// Everything under PT-SCRIPTS is run or imported rather than stored as a document.
		String msg = pack(d + "/", null, d + "/a.txt", "hello", d + "/" + d + ".csv", "filename,title\na.txt,Title " + U + "\n",
				d + "/" + d + ".items.csv", "title\nitem " + U + "\n", "PT-SCRIPTS/s.groovy", "System.setProperty('dp" + U + "', 'ran')",
				"PT-SCRIPTS/s-mysql.sql", "INSERT INTO link_type (linkTypeId, fromLabel, toLabel, deletable) VALUES ('L" + U + "', 'a', 'b', 1);",
				"PT-SCRIPTS/e.yml", "--- !<Group>\nname: G" + U + "\n", "PT-SCRIPTS/arch.zip", archive, "PT-SCRIPTS/message.txt", "done " + U);
		try {
			assertEquals("done " + U, msg);
			assertEquals("ran", System.getProperty("dp" + U));
			// Both the uploaded file and the item land in folder d. Ordering by filename puts
			// a.txt before item.
			List<Map> docs = sql("SELECT d.filename, d.title FROM document d JOIN node n ON n.nodeId = d.nodeId WHERE n.name = ? ORDER BY d.filename", d);
			assertEquals("[{filename=a.txt, title=Title " + U + "}, {filename=item, title=item " + U + "}]", docs.toString());
			assertEquals(1, sql("SELECT 1 FROM link_type WHERE linkTypeId = ?", "L" + U).size());
			assertEquals(1, sql("SELECT 1 FROM groups WHERE name = ?", "G" + U).size());
			// Two documents have the title: the one exported above and the one made from
			// PT-SCRIPTS/arch.zip.
			assertEquals(2, sql("SELECT 1 FROM document WHERE title = ?", "Arch " + U).size());
		} finally {
			// System properties are global to the JVM, so this one is cleared even when an
			// assertion fails.
			System.clearProperty("dp" + U);
		}
		// a pack that is itself a document archive becomes one document
		pack("data.xml", new String(entries(archive, "data.xml")), "source", "archived");
		// A pack whose top level is just data.xml and source is taken as one document, so the
		// count goes from two to three. It does not become a folder holding two files.
		assertEquals(3, sql("SELECT 1 FROM document WHERE title = ?", "Arch " + U).size());
		// an archive in a pack, zipped with a folder of the zip tool's own beside its files, becomes one document too
		pack("PT-SCRIPTS/arch.zip", zip("__MACOSX/", null, "__MACOSX/._data.xml", "x", "data.xml", entries(archive, "data.xml"), "source", "archived"));
		// The __MACOSX folder and its "._" file are ignored and the archive is still recognised,
		// so the count rises from three to four.
		assertEquals(4, sql("SELECT 1 FROM document WHERE title = ?", "Arch " + U).size());
		// a folder's csv gives its documents' indexes however deep the folder is
		pack(d + "/x/", null, d + "/x/y/", null, d + "/x/y/f.txt", "deep", d + "/x/y/y.csv", "filename,title\nf.txt,Deep " + U + "\n");
		// y.csv sits two levels below d and still sets the title of f.txt, its neighbour.
		assertEquals(1, sql("SELECT 1 FROM document WHERE title = ?", "Deep " + U).size());
		// a bad script fails the import
		assertThrows(RuntimeException.class, () -> pack("PT-SCRIPTS/bad-mysql.sql", "INSERT INTO nowhere VALUES (1);"));
	}

	/**
	 * Imports a pack into an existing target folder. The pack's folder d, with both its file and
	 * its item, must end up under that target.
	 */
	@Test
	void dataPackImportedIntoAFolderPutsItsItemsBesideItsDocuments() throws Exception {
		String d = "I" + U;
		byte[] zip = zip(d + "/", null, d + "/a.txt", "a", d + "/" + d + ".items.csv", "title\nitem " + U + "\n");
		// The target folder is created and committed in its own call before the pack is imported
		// into it.
		sys(s -> s.createOrGetNode("System/BI" + U));
		sys(s -> s.importDataPack("System/BI" + U, "p.zip", new ByteArrayInputStream(zip)));
		// The LEFT JOIN picks up d's parent. Each of the two rows, a.txt and item in filename
		// order, must name BI+U as that parent.
		assertEquals("[{filename=a.txt, name=BI" + U + "}, {filename=item, name=BI" + U + "}]", sql("SELECT d.filename, p.name FROM document d "
				+ "JOIN node n ON n.nodeId = d.nodeId LEFT JOIN node p ON p.nodeId = n.parentNodeId WHERE n.name = ? ORDER BY d.filename", d).toString());
	}

	/**
	 * Imports with the extra update flag set to true. The second import must write its content
	 * over v.txt even though a user edit has come in between.
	 */
	@Test
	void dataPackWithUpdateWritesAVersionedDocumentThatIsThere() throws Exception {
		String d = "V" + U;
		byte[] one = zip(d + "/", null, d + "/v.txt", "one"), three = zip(d + "/", null, d + "/v.txt", "three");
		sys(s -> s.importDataPack(null, "p.zip", new ByteArrayInputStream(one), true));
		// Adds version "two" with the comment "edited", so the second import meets a document that
		// already exists and has changed since the first.
		sys(s -> { s.getDocument(d + "/v.txt").content().update(new ByteArrayInputStream("two".getBytes()), "edited"); return null; });
		sys(s -> s.importDataPack(null, "p.zip", new ByteArrayInputStream(three), true));
		// Expects "three": the pack's content replaces the edited version instead of being
		// skipped.
		assertEquals("three", sys(s -> s.getDocument(d + "/v.txt").content().readString()));
	}

	@Test
	void dataPackSqlScriptsForEveryDatabaseRunInThePacksOrder() throws Exception {
		// fill.sql only updates the row that create.sql inserts. Finding fromLabel "filled"
		// therefore shows that both scripts ran, create before fill, in the order they were
		// written into the zip.
		pack("PT-SCRIPTS/create.sql", "INSERT INTO link_type (linkTypeId, fromLabel, toLabel, deletable) VALUES ('S" + U + "', 'a', 'b', 1);",
				"PT-SCRIPTS/fill.sql", "UPDATE link_type SET fromLabel = 'filled' WHERE linkTypeId = 'S" + U + "';");
		assertEquals("[{fromLabel=filled}]", sql("SELECT fromLabel FROM link_type WHERE linkTypeId = ?", "S" + U).toString());
	}

	@Test
	void dataPackDroppedInPluginsIsImported() throws Exception {
		String d = "P" + U;
		// every program started here watches plugins/: the pack's script fails it on any other's database, leaving it to ours
		byte[] pack = zip(d + "/", null, d + "/p.txt", "plugin", "PT-SCRIPTS/mine.groovy", "if (System.getProperty('db.database') != '"
				+ System.getProperty("db.database") + "') throw new IllegalStateException('not this server')");
		// The pack is first written under a dot name and then moved atomically to its real name,
		// so a folder watcher never sees a half-written zip under the .zip name.
		File file = new File("plugins", d + ".zip"), hidden = new File("plugins", "." + d + ".zip");
		try {
			Files.write(hidden.toPath(), pack);
			Files.move(hidden.toPath(), file.toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE);
			// Polls every 200 ms until the file has been removed and p.txt exists in folder d.
			// Each pass asserts that the 30-second deadline has not passed, so a stuck import
			// fails the test instead of hanging it.
			for (long end = System.currentTimeMillis() + 30000; file.exists() || sql("SELECT 1 FROM document d JOIN node n ON n.nodeId = d.nodeId "
					+ "WHERE n.name = ? AND d.filename = 'p.txt'", d).isEmpty(); Thread.sleep(200))
				assertTrue(System.currentTimeMillis() < end, "imported and removed");
		} finally {
			// Both names are deleted whatever happened, so no leftover pack is found in plugins
			// later.
			hidden.delete();
			file.delete();
		}
	}

	/**
	 * Wraps the checked IOException in an unchecked one, so this can be called inside the lambda
	 * passed to sys.
	 */
	static byte[] bytes(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	/**
	 * Entry names in the order they are stored, folder entries included.
	 */
	static List<String> entries(byte[] zip) throws Exception {
		List<String> names = new java.util.ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				names.add(e.getName());
		}
		return names;
	}

	/**
	 * Content of the first entry whose name matches exactly, or null when no entry does. Reading
	 * stops as soon as that entry is found.
	 */
	static byte[] entries(byte[] zip, String name) throws Exception {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				if (e.getName().equals(name))
					return in.readAllBytes();
		}
		return null;
	}

	/**
	 * Imports one YAML stream of eleven tagged documents, then checks the answer, the rows, user
	 * and permission-mapping exports, and the error for an unknown tag.
	 */
	@Test
	void yamlEntitiesImportAndExport() {
		Http h = new Http().login("Administrator", "");
		// Each "--- !<Kind>" starts a document tagged with its entity type. Entities refer to each
		// other by name: the user joins group G, the mapping and template use folder Y, the
		// template uses model M, and the route position uses route R. The later ones rely on the
		// earlier ones in the same stream.
		String yml = "--- !<ListIndex>\nname: L" + U + "\nvalues: [a, {value: b, description: Bee}]\n"
				+ "--- !<MetaModel>\nname: M" + U + "\nfields: [f1, {name: f2, indexType: NUMBER}]\n"
				+ "--- !<Node>\ntree:\n  Y" + U + ":\n    sub: {description: Sub}\n"
				+ "--- !<Group>\nname: G" + U + "\n"
				+ "--- !<User>\nname: U" + U + "\nlogin: u" + U + "\nuserType: SHARE\ngroups: [G" + U + "]\npermissions:\n- {node: Y" + U + ", permission: READ}\n"
				+ "--- !<PermissionMapping>\ngroup: G" + U + "\npermission: WRITE\nsecurable: Y" + U + "\n"
				+ "--- !<RuleApplication>\nnode: Y" + U + "\nrule: updateIndex\nevents: Document.create\nproperties: {source: f1}\n"
				+ "--- !<Template>\nname: T" + U + "\nnode: Y" + U + "\ntype: DOCUMENT\nmetaModel: M" + U + "\ndocumentPath: _empty_\n"
				+ "--- !<Form>\nname: F" + U + "\nformType: JS\nnode: Y" + U + "\n"
				+ "--- !<Route>\nname: R" + U + "\n--- !<RoutePosition>\nroute: R" + U + "\nrouteToUser: Administrator\n";
		// The answer's body is YAML describing what was imported, and the loop below searches it.
		HttpResponse<String> r = h.send(java.net.http.HttpRequest.newBuilder(Http.uri("/dao/import/yml")).header("Content-Type", "application/x-yaml")
				.POST(java.net.http.HttpRequest.BodyPublishers.ofString(yml)));
		assertEquals(200, r.statusCode(), r.body());
		// The answer writes f2's keys as "indexType: NUMBER, name: f2}", in that order rather than
		// the order the input gave.
		for (String s : new String[] { "name: L" + U, "- {value: b, description: Bee}", "name: M" + U, "indexType: NUMBER, name: f2}",
				"  Y" + U + ":", "    sub: {description: Sub}", "name: U" + U, "- {node: Y" + U + ", permission: READ}", "rule: updateIndex",
				"name: T" + U, "name: F" + U })
			assertTrue(r.body().contains(s), s + " in " + r.body());
		assertEquals(1, sql("SELECT 1 FROM users u JOIN user_group ug ON ug.userId = u.userId JOIN groups g ON g.groupId = ug.groupId WHERE u.login = ? AND g.name = ?",
				"u" + U, "G" + U).size());
		// The YAML gave the user no password, yet the column is filled after the import.
		assertNotNull(sql("SELECT password FROM users WHERE login = ?", "u" + U).get(0).get("password"), "a password is set");
		// a folder given by its path, as /dao/create takes it, is exported as that folder
		h.post("/dao/create/PermissionMapping", "{\"objectName\":\"node\",\"objectId\":\"Y" + U + "/sub\",\"user\":\"U" + U + "\",\"permission\":\"WRITE\"}");
		String users = h.get("/dao/export/yml/User?filter=" + Http.enc("[{\"property\":\"login\",\"value\":\"u" + U + "\"}]")).body();
		assertTrue(users.contains("G" + U + "]") && users.contains("userType: SHARE") && users.contains("- {node: Y" + U + "/sub, permission: WRITE}"), users);
		// exported permission mappings are each listed once
		String perms = h.get("/dao/export/yml/PermissionMapping").body();
		// split with limit -1 keeps trailing empty strings, so the number of pieces minus one
		// equals the number of occurrences. The expected 1 means the mapping appears exactly once.
		assertEquals(1, perms.split("group: G" + U + "\n", -1).length - 1, perms);
		// A tag with no matching entity fails the whole request with 500, and the body names the
		// tag.
		r = h.send(java.net.http.HttpRequest.newBuilder(Http.uri("/dao/import/yml")).header("Content-Type", "application/x-yaml")
				.POST(java.net.http.HttpRequest.BodyPublishers.ofString("--- !<Nope" + U + ">\nname: x\n")));
		assertEquals(500, r.statusCode());
		assertTrue(r.body().contains("Unsupported class tag: Nope" + U), r.body());
	}

	@Test
	void yamlImportAnswerOfTwoKindsImportsAgain() {
		Http h = new Http().login("Administrator", "");
		String yml = "--- !<Group>\nname: AG" + U + "\n--- !<ListIndex>\nname: AL" + U + "\nvalues: [a]\n";
		// the answer (each kind's documents one after the other) is YAML of the same entities
		for (int i = 0; i < 2; i++) {
			// Each pass posts the previous pass's answer. Two passes show that the answer to an
			// import mixing two kinds can itself be imported again.
			HttpResponse<String> r = h.send(java.net.http.HttpRequest.newBuilder(Http.uri("/dao/import/yml")).header("Content-Type", "application/x-yaml")
					.POST(java.net.http.HttpRequest.BodyPublishers.ofString(yml)));
			assertEquals(200, r.statusCode(), yml + r.body());
			yml = r.body();
		}
		assertTrue(yml.contains("name: AG" + U) && yml.contains("name: AL" + U), yml);
	}

	@Test
	void userYamlIsExportedByItsId() {
		// Expects the user with id 1 to be Administrator.
		HttpResponse<String> r = new Http().login("Administrator", "").get("/dao/export/yml/User?id=1");
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("name: Administrator"), r.body());
	}

	@Test
	void userYamlPasswordLogsInAfterAnImportAndAnExportImportedAgain() {
		Http h = new Http().login("Administrator", "");
		String auth = "{\"login\":\"pw" + U + "\",\"password\":\"Pw-" + U + "\"}";
		// The YAML gives the password in plain text.
		String yml = "--- !<User>\nname: PW" + U + "\nlogin: pw" + U + "\nuserType: SHARE\npassword: Pw-" + U + "\n";
		// Pass 0 imports the plain password. Pass 1 imports the export taken in pass 0, which
		// carries the hash. Authentication must answer "true" after both passes.
		for (int i = 0; i < 2; i++) {
			assertEquals(200, h.send(java.net.http.HttpRequest.newBuilder(Http.uri("/dao/import/yml")).header("Content-Type", "application/x-yaml")
					.POST(java.net.http.HttpRequest.BodyPublishers.ofString(yml))).statusCode());
			assertEquals("true", h.post("/party/authenticate", auth).body(), "import " + i);
			// the export (with the password's hash) is imported again in place of the user
			yml = h.get("/dao/export/yml/User?id=PW" + U).body();
			// Removes the user by the id read from the table, so the next pass creates the user
			// again from the export rather than updating it.
			h.post("/dao/remove/User/" + sql("SELECT userId FROM users WHERE login = ?", "pw" + U).get(0).get("userId"), null);
		}
	}

	@Test
	void listPermissionYamlImportsOnTheList() {
		Http h = new Http().login("Administrator", "");
		// The regex replaces the whole answer with the digits after "listIndexId":, e.g.
		// {"listIndexId":42,...} becomes "42".
		String id = h.post("/dao/create/ListIndex", "{\"name\":\"PL" + U + "\"}").body().replaceAll(".*\"listIndexId\":(\\d+).*", "$1");
		h.post("/dao/create/PermissionMapping", "{\"objectName\":\"list\",\"objectId\":\"" + id + "\",\"group\":\"Everyone\",\"permission\":\"READ\"}");
		// The filter keeps only the mapping on this list, so the exported YAML holds that one
		// mapping.
		String yml = h.get("/dao/export/yml/PermissionMapping?filter=" + Http.enc("[{\"property\":\"objectName\",\"value\":\"list\"},{\"property\":\"objectId\",\"value\":\"" + id + "\"}]")).body();
		assertEquals(200, h.send(java.net.http.HttpRequest.newBuilder(Http.uri("/dao/import/yml")).header("Content-Type", "application/x-yaml")
				.POST(java.net.http.HttpRequest.BodyPublishers.ofString(yml))).statusCode(), yml);
		// Two rows, both with objectName list: the mapping created above and the one imported
		// again. No row is stored under the list's name as objectName.
		assertEquals("[{objectName=list}, {objectName=list}]", sql("SELECT objectName FROM permission WHERE objectId = ? AND objectName IN ('list', ?)", id, "PL" + U).toString());
	}

	@Test
	void listAndGroupYamlImportedAgainUpdateWhatIsThere() {
		Http h = new Http().login("Administrator", "");
		String id = h.post("/dao/create/ListIndex", "{\"name\":\"RL" + U + "\"}").body().replaceAll(".*\"listIndexId\":(\\d+).*", "$1");
		for (String v : new String[] { "S", "M" })
			h.post("/dao/create/ListIndexValue", "{\"listIndex\":\"" + id + "\",\"value\":\"" + v + "\",\"description\":\"" + v + "\"}");
		// The list is exported with its two values S and M.
		String list = h.get("/dao/export/yml/ListIndex?id=" + id).body(), group = "--- !<Group>\nname: RG" + U + "\n";
		// Imports, in order, the list as exported, the list with M swapped for L, and the same
		// group twice. Each must answer 200, so importing a name that already exists updates it
		// instead of failing.
		for (String yml : new String[] { list, list.replace("[S, M]", "[S, L]"), group, group })
			assertEquals(200, h.send(java.net.http.HttpRequest.newBuilder(Http.uri("/dao/import/yml")).header("Content-Type", "application/x-yaml")
					.POST(java.net.http.HttpRequest.BodyPublishers.ofString(yml))).statusCode(), yml);
		// M is gone and L has been added, so the imported values replace the list's values instead
		// of being merged with them.
		assertEquals("[{value=L}, {value=S}]", sql("SELECT value FROM list_index_value WHERE listIndexId = ? ORDER BY value", id).toString());
		// Polls the list endpoint until it no longer shows M, and only then checks it for L.
		RunningServer.poll(() -> !h.get("/listIndex/list?listIndexId=RL" + U).body().contains("\"M\""));
		assertTrue(h.get("/listIndex/list?listIndexId=RL" + U).body().contains("\"L\""));
	}

	@Test
	void nodeYamlKeepsPropertiesAndASubFolderIsExportedAlone() {
		Http h = new Http().login("Administrator", "");
		// properties after $permissions (which commits) are kept on the folder, not made a folder
		String yml = "--- !<Node>\ntree:\n  System:\n    V" + U + ":\n      sub: {$permissions: [{permission: READ, user: Administrator}], properties: {colour: red}, description: D" + U + "}\n";
		assertEquals(200, h.send(java.net.http.HttpRequest.newBuilder(Http.uri("/dao/import/yml")).header("Content-Type", "application/x-yaml")
				.POST(java.net.http.HttpRequest.BodyPublishers.ofString(yml))).statusCode());
		// The LEFT JOIN on node_property keeps the folder's row even with no property, so a lost
		// colour shows as a null value rather than no row.
		List<Map> sub = sql("SELECT n.nodeId, p.value FROM node n JOIN node v ON v.nodeId = n.parentNodeId LEFT JOIN node_property p ON p.nodeId = n.nodeId "
				+ "WHERE v.name = ?", "V" + U);
		assertEquals("red", sub.get(0).get("value"), sub.toString());
		// the folders above it are exported with their own properties
		String out = h.get("/dao/export/yml/Node?id=" + sub.get(0).get("nodeId")).body();
		assertEquals(1, out.split("description: D" + U, -1).length - 1, out);
	}

	@Test
	void metaModelAndFolderYamlWithAListFieldImportAgain() {
		Http h = new Http().login("Administrator", "");
		// imp posts the given YAML to the import endpoint and returns the raw response.
		Function<String, HttpResponse<String>> imp = y -> h.send(java.net.http.HttpRequest.newBuilder(Http.uri("/dao/import/yml"))
				.header("Content-Type", "application/x-yaml").POST(java.net.http.HttpRequest.BodyPublishers.ofString(y)));
		String list = h.post("/dao/create/ListIndex", "{\"name\":\"ML" + U + "\"}").body().replaceAll(".*\"listIndexId\":(\\d+).*", "$1");
		// Folder NA gets index f1 through $indexes, so it has a meta model of its own, whose id is
		// read from the node row below.
		imp.apply("--- !<MetaModel>\nname: MA" + U + "\nfields: [f1]\n--- !<Node>\ntree:\n  System:\n    NA" + U + ": {$indexes: [f1]}\n");
		Map model = sql("SELECT metaModelId FROM meta_model WHERE name = ?", "MA" + U).get(0), folder = sql("SELECT nodeId, metaModelId FROM node WHERE name = ?", "NA" + U).get(0);
		// Adds the same LIST field "size", pointing at list ML, to model MA and to the folder's
		// model.
		for (Map m : new Map[] { model, folder })
			h.post("/dao/create/MetaModelField", "{\"metaModel\":" + m.get("metaModelId") + ",\"name\":\"size\",\"indexType\":\"LIST\",\"listIndex\":" + list + "}");
		// each export (the list, then the model or folder whose field names it) imported as another model or folder
		for (String e : new String[] { "MetaModel?id=" + model.get("metaModelId"), "Node?id=" + folder.get("nodeId") }) {
			// Renaming each "A"+U to "B"+U turns MA into MB and NA into NB, so the import makes
			// new entities instead of updating the old ones. ML is untouched because it does not
			// contain "A"+U.
			String yml = h.get("/dao/export/yml/" + e).body().replace("A" + U, "B" + U);
			HttpResponse<String> r = imp.apply(yml);
			assertEquals(200, r.statusCode(), yml + r.body());
		}
		// Both new "size" fields must point at the original list's id, so the imports reuse the
		// existing list rather than making a copy.
		assertEquals("[{listIndexId=" + list + "}, {listIndexId=" + list + "}]", sql("SELECT f.listIndexId FROM meta_model_field f JOIN meta_model m ON m.metaModelId = f.metaModelId "
				+ "LEFT JOIN node n ON n.nodeId = m.nodeOwnerId WHERE (m.name = ? OR n.name = ?) AND f.name = 'size'", "MB" + U, "NB" + U).toString());
	}

	@Test
	void nodeYamlRuleKeepsTheRulesOwnProperties() {
		Http h = new Http().login("Administrator", "");
		// source is given next to rule and events in the same map.
		String yml = "--- !<Node>\ntree:\n  System:\n    Q" + U + ": {$rules: [{rule: updateIndex, events: Document.create, source: f1}]}\n";
		assertEquals(200, h.send(java.net.http.HttpRequest.newBuilder(Http.uri("/dao/import/yml")).header("Content-Type", "application/x-yaml")
				.POST(java.net.http.HttpRequest.BodyPublishers.ofString(yml))).statusCode());
		// rule_application.node holds the node id as text, hence the CAST in the join.
		String q = "SELECT p.property FROM rule_application r JOIN node n ON r.node = CAST(n.nodeId AS CHAR) JOIN rule_application_property p "
				+ "ON p.ruleApplicationId = r.ruleApplicationId WHERE n.name = ? ORDER BY p.property";
		// Polls until the rule's properties can be read, before asserting on them.
		RunningServer.poll(() -> !sql(q, "Q" + U).isEmpty());
		// Only source is stored as a rule property; rule and events are not added as properties.
		assertEquals("[{property=source}]", sql(q, "Q" + U).toString());
	}

	@Test
	void nodeYamlImportedAgainAddsNoPermissionTwice() {
		Http h = new Http().login("Administrator", "");
		String yml = "--- !<Node>\ntree:\n  System:\n    W" + U + ": {$permissions: [{role: Full Control, user: Administrator}]}\n";
		// The same YAML is imported twice.
		for (int i = 0; i < 2; i++)
			assertEquals(200, h.send(java.net.http.HttpRequest.newBuilder(Http.uri("/dao/import/yml")).header("Content-Type", "application/x-yaml")
					.POST(java.net.http.HttpRequest.BodyPublishers.ofString(yml))).statusCode());
		// Exactly one permission row exists on the folder after both imports.
		assertEquals(1, sql("SELECT 1 FROM permission p JOIN node n ON p.objectId = CAST(n.nodeId AS CHAR) WHERE p.objectName = 'node' AND n.name = ?",
				"W" + U).size());
	}

	@Test
	void bulkAndCsvImportersRunFromAScript() throws Exception {
		// Files on disk: a/b/one.txt and a/two.txt match the inclusion pattern, and a/skip.log
		// does not.
		File dir = Files.createTempDirectory("bulk").toFile();
		new File(dir, "a/b").mkdirs();
		Files.writeString(new File(dir, "a/b/one.txt").toPath(), "one");
		Files.writeString(new File(dir, "a/two.txt").toPath(), "two");
		Files.writeString(new File(dir, "a/skip.log").toPath(), "skip");
		// The csv is written outside dir so the bulk import does not see it. Its rows are: c.txt
		// pointing at an existing file, a row with no filename, d.txt pointing at a path that does
		// not exist, and e.txt with an empty path.
		File csv = new File(dir.getParentFile(), "c" + U + ".csv");
		Files.writeString(csv.toPath(), "filename,node,title,path\nc.txt,System/B" + U + ",CT,"
				+ new File(dir, "a/skip.log").getAbsolutePath() + "\n,System/B" + U + ",no filename,\nd.txt,System/B" + U + ",DT,/no/such/file\n"
				+ "e.txt,System/B" + U + ",no file,\n");
		sys(s -> s.createOrGetNode("System/B" + U));
		try {
			// Both wait timeouts are set low and then cleared in finally, because system
			// properties are JVM-wide.
			System.setProperty("folder.import.wait.timeout", "300");
			System.setProperty("csv.import.wait.timeout", "300");
			// a folder given by a relative path gives the same folder levels
			run("def b = new BulkImporter(new File('" + new File("").getAbsoluteFile().toPath().relativize(dir.toPath()) + "'), admin, 'System/B" + U + "'); b.inclusion = '*.txt'; b.folderIndex = 'title,sub'; "
					+ "b.deleteAfterImport = true; b.run(); new CSVImporter(new File('" + csv + "'), '', admin).run()");
		} finally {
			System.clearProperty("folder.import.wait.timeout");
			System.clearProperty("csv.import.wait.timeout");
			csv.delete();
		}
		// Expects c.txt and e.txt from the csv (the row without a filename and d.txt with its
		// missing file are not imported) and the two .txt files from the folder. The subquery
		// shows one document_index row as name=value, or null when there is none.
		assertEquals("[{filename=c.txt, title=CT, i=null}, {filename=e.txt, title=no file, i=null}, {filename=one.txt, title=a, i=sub=b}, {filename=two.txt, title=a, i=null}]",
				sql("SELECT d.filename, d.title, (SELECT CONCAT(i.name, '=', i.value) FROM document_index i WHERE i.docId = d.docId) AS i FROM document d "
						+ "JOIN node n ON n.nodeId = d.nodeId WHERE n.name = ? ORDER BY d.filename", "B" + U).toString());
		// deleteAfterImport removed the imported file, while skip.log, excluded by '*.txt', is
		// still there.
		assertFalse(new File(dir, "a/b/one.txt").exists());
		assertTrue(new File(dir, "a/skip.log").exists());
	}

	@Test
	void nodeEntityAndListImportersAndNodeExporter() throws Exception {
		// Row N sets a folder with rule updateIndex, whose properties are given as &-joined pairs.
		// The row with an empty node column adds field f1, which the assertions find on N's meta
		// model. N/K is a child K with nodeOrder 3.
		String csv = "node,name,description,type,properties,rule,rule_properties\nN,N,Top,FOLDER,,updateIndex,source=f1&events=Document.create\n"
				+ ",f1,Field,TEXT,,,\nN/K,K,Kid,FOLDER,nodeOrder=3,,\n";
		sys(s -> s.createOrGetNode("System/NI" + U));
		sys(s -> s.createOrGetNode("System/NE" + U));
		sys(s -> s.createOrGetNode("System/NF" + U));
		// Runs several flows in one script. The csv is imported into NI; NI is exported with
		// NodeExporter and the output imported into NE; a NodeImporter with includeNode 'N' runs
		// on its own thread into NF and is joined. An EntityImporter and two ListValueImporters
		// follow, with db.newTx() between steps that later steps read from.
		run("NodeImporter.importCSV(Kernel.get(Repository).login(admin), new ByteArrayInputStream('''" + csv + "'''.bytes), 'System/NI" + U + "'); db.newTx()\n"
				+ "def out = new NodeExporter(db.resolve(com.dorsatec.data.node.Node, 'System/NI" + U + "'), false).export()\n"
				+ "NodeImporter.importCSV(Kernel.get(Repository).login(admin), out.newInputStream(), 'System/NE" + U + "'); db.newTx()\n"
				+ "def i = new NodeImporter(admin, new ByteArrayInputStream('''" + csv + "'''.bytes), 'System/NF" + U + "'); i.includeNode = 'N'; def t = new Thread(i); t.start(); t.join()\n"
				+ "def e = new EntityImporter(com.dorsatec.data.document.LinkType); e.csv = new ByteArrayInputStream('linkTypeId,fromLabel,toLabel\\nE" + U + ",from,to\\n'.bytes); e.run()\n"
				+ "def l = new com.dorsatec.data.ListIndex(); l.name = 'LV" + U + "'; db.getDao(com.dorsatec.data.ListIndex).create(l); db.newTx()\n"
				+ "def v = new ListValueImporter(); v.listIndex = l; v.text = new ByteArrayInputStream('x1\\nx2\\nx1\\n'.bytes); v.run()\n"
				+ "v = new ListValueImporter(); v.listIndex = l; v.csv = new ByteArrayInputStream('value,description\\ny1,Why\\n,empty\\n'.bytes); v.run()");
		// NI and NE must match, so a round trip through NodeExporter keeps K, its order and
		// description, and N's rule.
		for (String root : new String[] { "NI", "NE" }) {
			assertEquals("[{name=K, description=Kid, nodeOrder=3}]", sql("SELECT k.name, k.description, k.nodeOrder FROM node k JOIN node n ON n.nodeId = k.parentNodeId "
					+ "JOIN node r ON r.nodeId = n.parentNodeId WHERE r.name = ? AND n.description = 'Top'", root + U).toString());
			assertEquals("[{rule=updateIndex, events=Document.create}]", sql("SELECT a.rule, a.events FROM rule_application a JOIN node n ON a.node = CAST(n.nodeId AS CHAR) "
					+ "JOIN node r ON r.nodeId = n.parentNodeId WHERE r.name = ?", root + U).toString());
		}
		// the indexes of a node kept by includeNode are kept with it
		assertEquals(3, sql("SELECT 1 FROM meta_model_field f JOIN node n ON n.metaModelId = f.metaModelId JOIN node r ON r.nodeId = n.parentNodeId "
				+ "WHERE n.name = 'N' AND f.name = 'f1' AND r.name IN (?, ?, ?)", "NI" + U, "NE" + U, "NF" + U).size());
		// EntityImporter mapped the csv header to LinkType's fields.
		assertEquals(1, sql("SELECT 1 FROM link_type WHERE linkTypeId = ? AND toLabel = 'to'", "E" + U).size());
		// x1, given twice in the text, appears once, and a text line sets description equal to
		// value. The csv row with an empty value is skipped, and y1 takes its description from the
		// csv.
		assertEquals("[{value=x1, description=x1}, {value=x2, description=x2}, {value=y1, description=Why}]", sql("SELECT v.value, v.description FROM list_index_value v "
				+ "JOIN list_index l ON l.listIndexId = v.listIndexId WHERE l.name = ? ORDER BY v.value", "LV" + U).toString());
	}

	@Test
	void listValuesNamingAParentNotInTheParentListAreImportedWithTheRest() throws Exception {
		// Parent list PP gets value p1. The child list PC imports c1, whose parent is p1, and c2,
		// whose parent "nowhere" is not in PP.
		run("def dao = db.getDao(com.dorsatec.data.ListIndex); def p = new com.dorsatec.data.ListIndex(); p.name = 'PP" + U + "'; dao.create(p)\n"
				+ "def l = new com.dorsatec.data.ListIndex(); l.name = 'PC" + U + "'; l.parent = p; dao.create(l); db.newTx()\n"
				+ "def v = new ListValueImporter(); v.listIndex = p; v.text = new ByteArrayInputStream('p1'.bytes); v.run()\n"
				+ "v = new ListValueImporter(); v.listIndex = l; v.csv = new ByteArrayInputStream('value,description,parent\\nc1,C1,p1\\nc2,C2,nowhere\\n'.bytes); v.run()");
		// c2 is still imported, with a null parent, and does not stop the rest of the import.
		assertEquals("[{value=c1, parent=p1}, {value=c2, parent=null}]", sql("SELECT v.value, p.value AS parent FROM list_index_value v JOIN list_index l "
				+ "ON l.listIndexId = v.listIndexId LEFT JOIN list_index_value p ON p.valueId = v.parentValueId WHERE l.name = ? ORDER BY v.value", "PC" + U).toString());
	}

	@Test
	void listValuesFromACsvWithAByteOrderMarkAndAQuotedHeaderAreImported() throws Exception {
		// The bytes begin with a UTF-8 byte order mark followed by a header whose names are
		// quoted. Both must be handled for "value" and "description" to be recognised.
		run("def l = new com.dorsatec.data.ListIndex(); l.name = 'BM" + U + "'; db.getDao(com.dorsatec.data.ListIndex).create(l); db.newTx()\n"
				+ "def v = new ListValueImporter(); v.listIndex = l; v.csv = new ByteArrayInputStream('\\uFEFF\"value\",\"description\"\\nb1,Bee\\n'.getBytes('UTF-8')); v.run()");
		assertEquals("[{value=b1, description=Bee}]", sql("SELECT v.value, v.description FROM list_index_value v JOIN list_index l ON l.listIndexId = v.listIndexId "
				+ "WHERE l.name = ?", "BM" + U).toString());
	}

	@Test
	void aFoldersListIndexExportedByNodeExporterIsImportedWithItsList() throws Exception {
		sys(s -> s.createOrGetNode("System/LI" + U));
		sys(s -> s.createOrGetNode("System/LE" + U));
		// The csv gives field "size" the type LIST and names the list through the listIndexId
		// property. The list's id is read after it is created.
		run("def l = new com.dorsatec.data.ListIndex(); l.name = 'LL" + U + "'; db.getDao(com.dorsatec.data.ListIndex).create(l); db.newTx()\n"
				+ "def csv = 'node,name,description,type,properties\\nL,L,Lists,FOLDER,\\n,size,Size,LIST,listIndexId=' + l.listIndexId + '\\n'\n"
				+ "NodeImporter.importCSV(Kernel.get(Repository).login(admin), new ByteArrayInputStream(csv.bytes), 'System/LI" + U + "'); db.newTx()\n"
				+ "def out = new NodeExporter(db.resolve(com.dorsatec.data.node.Node, 'System/LI" + U + "'), false).export()\n"
				+ "NodeImporter.importCSV(Kernel.get(Repository).login(admin), out.newInputStream(), 'System/LE" + U + "')");
		// Both folders' fields must point at list LL, so the exported csv carries the list
		// reference. Ordering by nodeId puts LI, created first, before LE.
		assertEquals("[{name=LI" + U + ", l=LL" + U + "}, {name=LE" + U + ", l=LL" + U + "}]", sql("SELECT r.name, l.name AS l FROM meta_model_field f "
				+ "JOIN node n ON n.metaModelId = f.metaModelId JOIN node r ON r.nodeId = n.parentNodeId JOIN list_index l ON l.listIndexId = f.listIndexId "
				+ "WHERE f.name = 'size' AND f.indexType = 'LIST' AND r.name IN (?, ?) ORDER BY r.nodeId", "LI" + U, "LE" + U).toString());
	}

	@Test
	void aDocumentArchiveBroughtBackListsItsNotesInTheirOrder() throws Exception {
		long id = sys(s -> {
			DocumentModel doc = s.createDocument("System/NO" + U, "n.txt", new ByteArrayInputStream("n".getBytes()));
			doc.notes().add("first " + U);
			doc.notes().add("second " + U);
			doc.save();
			return doc.getDocId();
		});
		Http h = new Http().login("Administrator", "");
		byte[] archive = h.bytes("/document/archive/" + id).body();
		// The archive is imported with PUT, and the new document's id is taken from the answer
		// with the same regex as above.
		String copy = h.put("/document/archive", archive, "application/zip").body().replaceAll(".*\"docId\":(\\d+).*", "$1");
		// The regex keeps each captured note text and deletes every other character, e.g.
		// [{"note":"a"},{"note":"b"}] becomes "ab".
		Function<String, String> notes = doc -> h.get("/document/notes/" + doc).body().replaceAll("\"note\":\"([^\"]*)\"|.", "$1");
		// The answer lists the second note before the first, the reverse of the order they were
		// added.
		assertEquals("second " + U + "first " + U, notes.apply("" + id));
		// The imported copy must list the same notes in the same order as the original.
		assertEquals(notes.apply("" + id), notes.apply(copy));
	}

	@Test
	void aDocumentArchiveOfUsersNotHereExportsItsVersions() throws Exception {
		sys(s -> s.createOrGetNode("System/GU" + U));
		Http h = new Http().login("Administrator", "");
		// The PUT answers the new document's id. The POST then adds a second version, "g2".
		String id = h.put("/public/file/System/GU" + U + "/g.txt", "g".getBytes(), "text/plain").body();
		h.post("/public/file/System/GU" + U + "/g.txt", "g2");
		byte[] archive = h.bytes("/document/archive/" + id).body();
		// as another server made it: its users are not here
		String xml = new String(entries(archive, "data.xml"), StandardCharsets.UTF_8).replace("createdBy=\"Administrator\"", "createdBy=\"gone" + U + "\"");
		String copy = h.put("/document/archive", zip("data.xml", xml, "source", "g"), "application/zip").body().replaceAll(".*\"docId\":(\\d+).*", "$1");
		// Exporting the copy's versions must still answer 200.
		assertEquals(200, h.get("/document/export/versions/" + copy).statusCode());
	}

	@Test
	void aFileUploadedThroughAFormKeepsTheNameItsPartGives() {
		sys(s -> s.createOrGetNode("System/UP" + U));
		// a browser puts the file's name in the part's header as it is, in UTF-8
		String form = "--b\r\nContent-Disposition: form-data; name=\"node\"\r\n\r\nSystem/UP" + U + "\r\n"
				+ "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"Gr\u00fc\u00dfe \u20ac \u65e5\u672c.txt\"\r\nContent-Type: text/plain\r\n\r\nx\r\n--b--\r\n";
		HttpResponse<String> r = new Http().login("Administrator", "").send(java.net.http.HttpRequest.newBuilder(Http.uri("/action/execute/import"))
				.header("Content-Type", "multipart/form-data; boundary=b").POST(java.net.http.HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8)));
		assertEquals(200, r.statusCode(), r.body());
		assertEquals("[{filename=Gr\u00fc\u00dfe \u20ac \u65e5\u672c.txt}]", sql("SELECT d.filename FROM document d JOIN node n ON n.nodeId = d.nodeId WHERE n.name = ?", "UP" + U).toString());
	}

	@Test
	void bulkExporterArchivesAndReportExports() throws Exception {
		File dir = Files.createTempDirectory("export").toFile();
		long id = sys(s -> {
			DocumentModel doc = s.createDocument("System/X" + U, "x.txt", new ByteArrayInputStream("text".getBytes()));
			doc.metadata().set("title", "X " + U);
			doc.notes().add("note " + U);
			doc.save();
			return doc.getDocId();
		});
		// The first export, with full(true), writes <id>.zip. The second, with expression
		// ${filename} and with source and data, writes x.txt and x.xml. Each BulkExporter is
		// passed to Kernel.extend before use.
		run("def d = Kernel.get(Session).getDocument(" + id + "L)\n"
				+ "def b = new BulkExporter(); Kernel.extend(b); b.directory('" + dir + "').full(true).process(d)\n"
				+ "b = new BulkExporter(); Kernel.extend(b); b.directory('" + dir + "').expression('${filename}').source(true).data(true).process(d)");
		// Exactly these three files, sorted by name, are written to the folder.
		assertEquals("[" + id + ".zip, x.txt, x.xml]", new TreeSet<>(Arrays.asList(dir.list())).toString());
		assertEquals("text", Files.readString(new File(dir, "x.txt").toPath()));
		String xml = Files.readString(new File(dir, "x.xml").toPath());
		// The data file carries the title index and the note.
		assertTrue(xml.contains("<index name=\"title\">X " + U + "</index>") && xml.contains(">note " + U + "</note>"), xml);
		assertTrue(entries(Files.readAllBytes(new File(dir, id + ".zip").toPath())).containsAll(Arrays.asList("data.xml", "source")));
		Http h = new Http().login("Administrator", "");
		// Each report type answers JSON holding a url to <type>_<id>.pdf. The regex cuts the
		// scheme and host off that url to get a path, the path is fetched with the same session,
		// and the body must begin with "%PDF".
		for (String type : new String[] { "history", "notes", "versions", "metadata" }) {
			String url = h.get("/document/export/" + type + "/" + id).body();
			assertTrue(url.contains(type + "_" + id + ".pdf"), url);
			HttpResponse<byte[]> pdf = h.bytes(url.replaceAll(".*\"url\":\"http://[^/]+(/[^\"]+)\".*", "$1"));
			assertEquals("%PDF", new String(pdf.body(), 0, 4));
		}
		// An unknown report type answers 500.
		assertEquals(500, h.get("/document/export/bogus/" + id).statusCode());
	}
}
