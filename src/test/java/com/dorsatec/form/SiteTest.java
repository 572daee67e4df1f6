/*
 * Integration tests for a server that is started once and then fed through its repository: each
 * test stores text, Groovy scripts, jars or wars as System into folders such as System/wiki,
 * System/plugins, System/Scripts and System/jars. It then polls the matching HTTP paths until the
 * server has picked them up. sys commits after each write, so the request threads that poll can
 * see what was stored. Every stored name, path and class name carries the suffix U, so runs
 * against the same repository do not collide.
 */
package com.dorsatec.form;

import static org.junit.jupiter.api.Assertions.*;

import com.dorsatec.Http;
import com.dorsatec.Repository;
import com.dorsatec.RunningServer;
import com.dorsatec.ScriptService;
import com.dorsatec.Session;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.notification.EmailNotifierTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.tools.GroovyClass;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Wiki, plugins, fonts, capture and the code loaded at run time from System/Scripts, System/jars and plugins/. */
class SiteTest {
	/**
	 * The nanosecond clock in base 36 gives only digits and lowercase letters. That suffix can
	 * follow a letter in a Groovy class name and sits in a URL path unescaped.
	 */
	static final String U = Long.toString(System.nanoTime(), 36);

	@BeforeAll
	static void start() {
		// Every test talks to the running server over HTTP or through the Kernel, so it is started
		// before any of them.
		RunningServer.start();
	}

	/** Runs as System and commits (the test thread's transaction is otherwise left open). */
	public static <T> T sys(Function<Session, T> f) {
		T t = Kernel.get(Repository.class).callAsSystem(f);
		// The commit comes after the call, so what f wrote is committed before any later HTTP
		// request looks for it.
		Kernel.get(DbManager.class).commitTx();
		return t;
	}

	public static void put(String folder, String name, String text) {
		// The text is stored as UTF-8 bytes under folder/name, in its own committed System call.
		sys(s -> s.createDocument(folder, name, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
	}

	/**
	 * Calls f up to 100 times, 200 ms apart (about 20 s), and returns the first result that is
	 * neither null nor false. If nothing passes, the last call's value is returned, so the
	 * caller's assertion reports the final state. For example, a supplier that answers false three
	 * times and then true returns after about 600 ms.
	 */
	static <T> T poll(Supplier<T> f) {
		for (int i = 0; i < 100; i++) {
			T t = f.get();
			// Testing against Boolean.FALSE lets the same helper wait both on boolean conditions
			// and on values that are null until ready.
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
			LockSupport.parkNanos(200_000_000L);
		}
		// This may be null or false, and the caller's assertNotNull or assertTrue then fails.
		return f.get();
	}

	@Test
	void wikiRendersMarkdownAndHtmlArticlesWithImages() {
		// The markdown article refers to its image by the bare name pic.png, which must resolve to
		// one of its attachments.
		put("System/wiki", "md" + U + ".md", "# Title " + U + "\n\n*em* ![p](pic.png)");
		put("System/wiki/sub" + U, "page" + U + ".html", "<p>html " + U + "</p>");
		sys(s -> s.getDocument("System/wiki/md" + U + ".md").attachments()
				.add("pic.png", new ByteArrayInputStream(new byte[] { (byte) 0x89, 'P', 'N', 'G' })));
		Http h = new Http().login("Administrator", "");
		// The article is only served once the server has seen the new document, so this waits for
		// a 200 rather than failing on the first 404.
		HttpResponse<String> r = poll(() -> {
			HttpResponse<String> g = h.get("/wiki/md" + U);
			return g.statusCode() == 200 ? g : null;
		});
		assertNotNull(r);
		assertTrue(r.body().contains("<h1>Title " + U + "</h1>") && r.body().contains("<em>em</em>"), r.body());
		// the shipped wiki.gsp: the contents link each article, and the article's images come from its attachments
		assertTrue(r.body().contains("href=\"/wiki/md" + U + "\"") && r.body().contains("href=\"/wiki/sub" + U + "/page" + U + "\""), r.body());
		assertTrue(r.body().contains("src=\"/wiki/img/md" + U + "/pic.png\""), r.body());
		assertTrue(poll(() -> h.get("/wiki/sub" + U + "/page" + U).body().contains("<p>html " + U)));
		HttpResponse<byte[]> img = h.bytes("/wiki/img/md" + U + "/pic.png");
		assertEquals(200, img.statusCode());
		assertEquals("image/png", img.headers().firstValue("Content-Type").orElse(""));
		assertEquals(4, img.body().length);
		// An article name with no stored document answers 404, not an empty page.
		assertEquals(404, h.get("/wiki/none" + U).statusCode());
	}

	/** Under a host mapped by cname.<host> to /wiki, the contents link the articles as the images are linked: without /wiki. */
	@Test
	void wikiUnderACnameHostLinksItsArticlesWithoutTheBase() {
		put("System/wiki", "cn" + U + ".md", "# Cname\n\n![p](pic.png)");
		Http h = new Http().login("Administrator", "");
		// This waits for the article to be served normally before the host mapping is set, so the
		// request under the mapping does not race its indexing.
		assertTrue(poll(() -> h.get("/wiki/cn" + U).statusCode() == 200));
		EmailNotifierTest.prop("cname.127.0.0.1", "/wiki");
		try {
			String body = h.get("/wiki/cn" + U).body();
			assertTrue(body.contains("src=\"/img/cn" + U + "/pic.png\"") && body.contains("href=\"/cn" + U + "\""), body);
		} finally {
			// Reset in finally, so no later test is served under the mapping even when the
			// assertion fails.
			EmailNotifierTest.prop("cname.127.0.0.1", "");
		}
	}

	@Test
	void pluginsServeTheirScriptsAndPages() throws Exception {
		put("System/plugins/p" + U, "a.js", "var a" + U + ";");
		put("System/plugins/p" + U, "b.html", "<b>" + U + "</b>");
		Http h = new Http();
		assertEquals("var a" + U + ";", poll(() -> {
			String b = h.get("/plugins/p" + U).body();
			// Until the plugin folder is loaded, the path answers with other text, so only a body
			// starting with the script's text counts.
			return b.startsWith("var") ? b : null;
		}));
		assertEquals("<b>" + U + "</b>", h.get("/plugins/p" + U + "/b.html").body());
		// A plugin name with no folder gets this fixed text rather than an error status.
		assertEquals("// no plugins loaded", h.get("/plugins/none" + U).body());
	}

	/** A web app deployed to webapps/ takes the html pages of its System/plugins folder, each under its own name. */
	@Test
	void aWebAppServesThePluginPagesOfItsName() throws Exception {
		put("System/plugins/w" + U, "x.html", "<p>plug " + U + "</p>");
		// The war itself holds only main.html, so a 200 for x.html can only come from the plugin
		// folder named like the war.
		Path war = RunningServer.dropWar("w" + U, Map.of("main.html", "<html>main</html>"));
		try {
			Http h = new Http();
			assertEquals("<p>plug " + U + "</p>", poll(() -> {
				HttpResponse<String> r = h.get("/web/w" + U + "/x.html");
				return r.statusCode() == 200 ? r.body() : null;
			}));
		} finally {
			// The war file is deleted even on failure, so it is not left in webapps/.
			Files.delete(war);
		}
	}

	@Test
	void fontsAreListedAndPrinted() {
		Http h = new Http().login("Administrator", "");
		HttpResponse<String> list = h.get("/font/list");
		assertEquals(200, list.statusCode());
		// The font list is a JSON array.
		assertTrue(list.body().startsWith("["), list.body());
		HttpResponse<byte[]> pdf = h.bytes("/font/samples.pdf");
		assertEquals(200, pdf.statusCode());
		// A PDF always begins with the bytes %PDF.
		assertEquals("%PDF", new String(pdf.body(), 0, 4));
	}

	@Test
	void captureConfigStructureAndIndexes() {
		Http h = new Http();
		HttpResponse<String> first = h.get("/capture/config");
		String config = first.body();
		// The config points capture clients at the structure URL on this server's own HTTP port.
		assertTrue(config.contains("url=\"http://127.0.0.1:" + RunningServer.httpPort + "/capture/structure\""), config);
		sys(s -> s.createOrGetNode("System/Capture" + U));
		// The structure is asked for the logged-in Administrator, and lists the node just created
		// by its full path.
		String structure = new Http().login("Administrator", "").get("/capture/structure?user=Administrator").body();
		assertTrue(structure.contains("path=\"System/Capture" + U + "\""), structure);
		long node = sys(s -> s.getNode("System/Capture" + U).getNode().getNodeId());
		String indexes = h.get("/capture/indexes?node=" + node).body();
		// The indexes element names the node by its last segment, Capture plus U, not by its full
		// path.
		assertTrue(indexes.contains("<indexes node=\"Capture" + U + "\""), indexes);
		// asked again in its session on a connection of its own (a capture client's next call), the config reads that request
		String session = first.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
		assertEquals(config, new Http().send(HttpRequest.newBuilder(Http.uri("/capture/config")).header("Cookie", session)).body());
	}

	@Test
	void aCaptureStructureIsGivenToItsOwnLoggedInUserOnly() {
		// Without a login, even the Administrator's structure is refused.
		assertNotEquals(200, new Http().get("/capture/structure?user=Administrator").statusCode());
		String login = "cap" + U;
		Http admin = new Http().login("Administrator", "");
		assertEquals(200, admin.post("/dao/create/User", "{\"name\":\"" + login + "\",\"login\":\"" + login + "\",\"password\":\"Pw#" + login + "\"}").statusCode());
		try {
			assertNotEquals(200, new Http().login(login, "Pw#" + login).get("/capture/structure?user=Administrator").statusCode());
		} finally {
			// The user is deactivated in finally rather than deleted.
			RunningServer.sql("UPDATE users SET active = 0 WHERE name = ?", login);
		}
	}

	@Test
	void scriptsAndJarsAreLoaded() throws Exception {
		// A Groovy class with JAX-RS Path and GET annotations, served at /r<U> once the script is
		// compiled and registered.
		put("System/Scripts", "r" + U + ".groovy", "@javax.ws.rs.Path('r" + U + "') class R" + U
				+ " { @javax.ws.rs.GET String hi() { 'hi " + U + "' } }");
		Http h = new Http().login("Administrator", "");
		assertEquals("hi " + U, poll(() -> {
			HttpResponse<String> r = h.get("/r" + U);
			return r.statusCode() == 200 ? r.body() : null;
		}));
		// documentBased=false makes the action callable without a document; its execute result is
		// the response body.
		put("System/Scripts", "a" + U + ".groovy", "@com.dorsatec.action.Action(name='a" + U + "', label='A', menu='m', documentBased=false)"
				+ " class A" + U + " implements com.dorsatec.action.ActionResponseInterface { def execute() { 'done' } }");
		assertEquals("done", poll(() -> {
			HttpResponse<String> r = h.post("/action/execute/a" + U, "{}");
			return r.statusCode() == 200 ? r.body() : null;
		}));
		Class<?> c = storeJar("j" + U, "J", "'jar'");
		// The class from the jar is instantiated and hi() is called by reflection, outside any
		// script.
		assertEquals("jar", c.getMethod("hi").invoke(c.getDeclaredConstructor().newInstance()));
	}

	/** A web app stored in System/Scripts while the program runs is deployed, as one stored there before its start. */
	@Test
	void aWebAppStoredInTheScriptsFolderIsDeployed() throws Exception {
		ByteArrayOutputStream war = new ByteArrayOutputStream();
		// A war is built in memory: a jar stream with the single entry main.html.
		try (JarOutputStream out = new JarOutputStream(war)) {
			out.putNextEntry(new JarEntry("main.html"));
			out.write(("<p>war " + U + "</p>").getBytes(StandardCharsets.UTF_8));
		}
		sys(s -> s.createDocument("System/Scripts", "s" + U + ".war", new ByteArrayInputStream(war.toByteArray())));
		Http h = new Http();
		assertEquals("<p>war " + U + "</p>", poll(() -> {
			// The web app is reached under /web/ by the file's name without .war.
			HttpResponse<String> r = h.get("/web/s" + U + "/main.html");
			return r.statusCode() == 200 ? r.body() : null;
		}));
	}

	/** A jar in System/jars of one class pkg.name whose hi() answers the Groovy expression given; the class once loaded. */
	static Class<?> storeJar(String pkg, String name, String hi) throws Exception {
		// Compiles the source in memory up to class generation; no class file is written to disk.
		CompilationUnit cu = new CompilationUnit();
		cu.addSource(name + ".groovy", "package " + pkg + "; class " + name + " { String hi() { " + hi + " } }");
		cu.compile(org.codehaus.groovy.control.Phases.CLASS_GENERATION);
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (JarOutputStream out = new JarOutputStream(jar)) {
			// The entry path is the package as one directory. Callers pass a package of a single
			// segment (j, k or d plus U), which makes this path match the class name.
			out.putNextEntry(new JarEntry(pkg + "/" + name + ".class"));
			// The source declares exactly one class, and its bytes are taken as the only entry.
			out.write(((GroovyClass) cu.getClasses().get(0)).getBytes());
		}
		sys(s -> s.createDocument("System/jars", pkg + ".jar", new ByteArrayInputStream(jar.toByteArray())));
		// poll retries while the script service gives null, until the stored jar has been loaded.
		return poll(() -> Kernel.get(ScriptService.class).getClass(pkg + "." + name));
	}

	/** A script stored in System/Scripts uses a class of a jar stored in System/jars. */
	@Test
	void aStoredScriptUsesAClassOfAStoredJar() throws Exception {
		storeJar("k" + U, "K", "'from the jar'");
		// The script names the jar's class directly, so it compiles only once the jar is on the
		// scripts' class path.
		put("System/Scripts", "u" + U + ".groovy", "@javax.ws.rs.Path('u" + U + "') class U" + U + " { @javax.ws.rs.GET String hi() { new k" + U + ".K().hi() } }");
		Http h = new Http().login("Administrator", "");
		assertEquals("from the jar", poll(() -> {
			HttpResponse<String> r = h.get("/u" + U);
			return r.statusCode() == 200 ? r.body() : null;
		}));
	}

	/** A SCRIPTED data source uses a class of a jar stored in System/jars. */
	@Test
	void aScriptedDataSourceUsesAClassOfAStoredJar() throws Exception {
		storeJar("d" + U, "D", "'from the jar'");
		Http h = new Http().login("Administrator", "");
		assertEquals(200, h.post("/dao/create/DataSource", "{\"name\":\"d" + U + "\",\"type\":\"SCRIPTED\",\"query\":\"[[v: new d" + U + ".D().hi()]]\"}").statusCode());
		assertEquals("[{\"v\":\"from the jar\"}]", poll(() -> {
			HttpResponse<String> r = h.get("/data/d" + U);
			return r.statusCode() == 200 ? r.body() : null;
		}));
	}

	/** A script run by /js/execute that adds notes and an attachment lists each once. */
	@Test
	void notesAndAttachmentsAddedByAScriptAreListedOnce() {
		put("System/N" + U, "a.txt", "a");
		// The function add lists the attachment filenames right after adding one, then adds two
		// notes and returns both notes and attachment names.
		put("System/scripts", "n" + U + ".groovy", "def add() { def d = com.dorsatec.kernel.Kernel.get(com.dorsatec.Session).getDocument('System/N" + U + "/a.txt')\n"
				+ " d.attachments().add('x.txt', new ByteArrayInputStream('x'.bytes)); def a = d.attachments().list()*.filename\n"
				+ " d.notes().add('one'); d.notes().add('two'); [d.notes().getAll()*.note, a] }");
		// The notes come back newest first, and the attachment appears once even though it was
		// listed in the same call that added it.
		assertEquals("[[\"two\",\"one\"],[\"x.txt\"]]", new Http().login("Administrator", "").get("/js/execute/add/n" + U).body());
	}

	/** The same script stored again: its resource answers, and its schedule runs, with the new class only. */
	@Test
	void aScriptStoredAgainAnswersWithItsNewClass() {
		Http h = new Http().login("Administrator", "");
		put("System/Scripts", "o" + U + ".groovy", "@javax.ws.rs.Path('o" + U + "') class O" + U + " { @javax.ws.rs.GET String hi() { 'other' } }");
		// Builds the t<U> script answering word; its tick method logs "tick" plus word and U. The
		// Schedule value is 1 for any word except "off", which gets 0.
		Function<String, String> text = word -> "@javax.ws.rs.Path('t" + U + "') @com.dorsatec.kernel.service.AutoStart class T" + U
				+ " { @javax.ws.rs.GET String hi() { '" + word + "' }\n @com.dorsatec.kernel.schedule.Schedule('" + (word.equals("off") ? 0 : 1)
				+ "') void tick() { org.slf4j.LoggerFactory.getLogger('tick').info('tick " + word + U + "') } }";
		put("System/Scripts", "t" + U + ".groovy", text.apply("one"));
		assertTrue(poll(() -> h.get("/t" + U).body().equals("one")));
		// The new text is posted over the stored file, replacing the script under the same name.
		h.post("/public/file/System/Scripts/t" + U + ".groovy", text.apply("two"));
		assertTrue(poll(() -> h.get("/t" + U).body().equals("two")), h.get("/t" + U).body());
		Function<Long, JSONObject> log = offset -> new JSONObject(h.get("/logReader?offset=" + offset).body());
		// The log reader answers JSON with the current end offset, so later reads from that offset
		// see only new lines.
		long offset = log.apply(0L).getLong("offset");
		assertTrue(poll(() -> log.apply(offset).optString("log").contains("tick two" + U)));
		long later = log.apply(0L).getLong("offset");
		// This waits 2.5 s so that a schedule of the first class still running would have logged
		// after the offset `later`.
		LockSupport.parkNanos(2_500_000_000L);
		assertFalse(log.apply(later).optString("log").contains("tick one" + U), "the first class's schedule stopped");
		assertEquals("other", h.get("/o" + U).body());
		h.post("/public/file/System/Scripts/t" + U + ".groovy", text.apply("off")); // no schedule left running
		assertTrue(poll(() -> h.get("/t" + U).body().equals("off")));
	}

	/** A stored script's model kept as documents: found again, it saves into and deletes its own document. */
	@Test
	void aModelFoundAgainKeepsItsDocument() {
		sys(s -> s.createNode("System/M" + U));
		put("System/Scripts", "m" + U + ".groovy", "@javax.ws.rs.Path('m" + U + "') class M" + U + " {\n"
				+ " @javax.persistence.Table(name='System/M" + U + "') static class C extends com.dorsatec.model.PaperTrailModel { @javax.persistence.Id String code; String name }\n"
				+ " @javax.ws.rs.GET @javax.ws.rs.Path('{op}') String run(@javax.ws.rs.PathParam('op') String op) {\n"
				+ "  if (op == 'insert') return [new C(code: 'C1', name: 'Acme').insert(), new C(code: 'C2', name: 'Globex').insert()]*.docId\n"
				+ "  def c = op == 'delete' ? C.queryBy(C, 'name', 'Initech')[0] : C.findById(C, 'C2')\n"
				+ "  if (op == 'save') { c.name = 'Initech'; c.save() } else if (op == 'delete') c.delete()\n"
				+ "  '' + c?.docId } }");
		Http h = new Http().login("Administrator", "");
		// Before any insert, findById finds nothing, so '' + c?.docId gives the text "null";
		// polling also waits for the script to compile.
		assertEquals("null", poll(() -> {
			HttpResponse<String> r = h.get("/m" + U + "/find");
			return r.statusCode() == 200 ? r.body() : null;
		}));
		// The insert answers the list of both docIds, such as "[101, 102]". The greedy pattern
		// keeps the digits after the last space, here "102", which is C2's id.
		String c2 = h.get("/m" + U + "/insert").body().replaceAll(".* (\\d+)\\]", "$1");
		String docs = "SELECT COUNT(*) FROM document d JOIN node n ON n.nodeId = d.nodeId WHERE n.name = ?";
		assertEquals(c2, h.get("/m" + U + "/save").body());
		// The saved name is indexed against the same document, and no 'model' index entry is
		// written.
		assertEquals("Initech", RunningServer.one("SELECT value FROM document_index WHERE docId = ? AND name = 'name'", c2));
		assertNull(RunningServer.one("SELECT value FROM document_index WHERE docId = ? AND name = 'model'", c2));
		// Two documents exist under the node named M<U>, so the save wrote into C2's document
		// instead of adding a third.
		assertEquals(2L, ((Number) RunningServer.one(docs, "M" + U)).longValue());
		assertEquals(c2, h.get("/m" + U + "/delete").body());
		assertEquals("null", h.get("/m" + U + "/find").body());
		// Deleting C2 leaves only C1's document.
		assertEquals(1L, ((Number) RunningServer.one(docs, "M" + U)).longValue());
	}
}
