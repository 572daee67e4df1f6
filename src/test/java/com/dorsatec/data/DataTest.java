/*
 * Runs data-layer checks against a server started once for the class, with each check running as
 * the Administrator bound to the test thread. Work goes through tx, which passes a callback to
 * TxTemplate, so each step commits or rolls back on its own and later steps see only committed
 * state. Names get a nanoTime suffix so repeated runs on the same database don't collide, and each
 * check removes what it made. The last check starts a second JVM that runs SecondStart on the same
 * database, then reads the RESULT lines it prints.
 */
package com.dorsatec.data;

import static org.junit.jupiter.api.Assertions.*;

import com.dorsatec.Repository;
import com.dorsatec.RunningServer;
import com.dorsatec.data.document.Document;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.party.Group;
import com.dorsatec.data.party.Party;
import com.dorsatec.data.party.Route;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TxCallbackReturn;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.service.Binder;
import com.dorsatec.security.AccessDeniedException;
import com.dorsatec.utils.ValidationException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The data layer on MariaDB as the program started it: the DAOs and their rules, resolvers, transactions, restart. */
class DataTest {
	/**
	 * Fetched once the server is up; used to ask whether a transaction is still open on the thread
	 * after a failure.
	 */
	static DbManager db;
	/**
	 * Thread-local binding of the Administrator, set before and released after each check, so DAO
	 * creates are stamped and authorized as that user.
	 */
	Binder admin;

	@BeforeAll
	static void start() {
		// The DbManager lookup below reads from the started program, so the start comes first.
		RunningServer.start();
		db = Kernel.get(DbManager.class);
	}

	@BeforeEach
	void asAdministrator() {
		// The Administrator is resolved in its own transaction and then bound to the thread;
		// seatCheckAndWritePermission calls this again to get the binding back after switching
		// users.
		admin = Kernel.bind(User.class).toThreadLocal(tx(d -> d.resolve(User.class, "Administrator")));
	}

	@AfterEach
	void unbind() {
		// Without the release, the thread-local user would carry over to the next check run on the
		// same thread.
		admin.unbind();
	}

	/**
	 * Returns the callback's value from one transaction; an exception thrown inside propagates,
	 * which failureRollsBackTheTransaction relies on.
	 */
	static <T> T tx(TxCallbackReturn<T> c) {
		return TxTemplate.execute(c);
	}

	static String unique(String prefix) {
		// Base 36 keeps the suffix short, and successive calls differ as long as nanoTime has
		// advanced.
		return prefix + Long.toString(System.nanoTime(), 36);
	}

	@Test
	void daoRulesAndAuditStamps() {
		String name = unique("dt-group-");
		// Create fills the creation date and takes the bound user as creator, both checked next.
		Group g = tx(d -> d.getDao(Group.class).create(new Group(name)));
		assertNotNull(g.getCreatedDate());
		assertEquals("Administrator", g.getCreatedBy().getName());
		// A second group with the same name is refused, and the message names the duplicate.
		ValidationException dup = assertThrows(ValidationException.class, () -> tx(d -> d.getDao(Group.class).create(new Group(name))));
		assertTrue(dup.getMessage().contains("already exists"));
		Route r = new Route();
		r.setName(name);
		// A route with the group's name is refused too, so one name can't be held by two kinds of
		// party that Party resolves.
		assertThrows(ValidationException.class, () -> tx(d -> d.getDao(Route.class).create(r)));
		// A name made only of digits is refused.
		assertThrows(ValidationException.class, () -> tx(d -> d.getDao(Group.class).create(new Group("123"))));
		r.setName(unique("dt-route-"));
		tx(d -> d.getDao(Route.class).create(r));
		// Resolving through the Party supertype yields the Route itself, with the id that create
		// gave it.
		assertEquals(r.getRouteId(), tx(d -> ((Route) d.resolve(Party.class, r.getName())).getRouteId()));
		// The route is reloaded by id inside the removing transaction instead of passing r, which
		// was made in an earlier one.
		tx(d -> d.getDao(Route.class).remove(d.find(Route.class, r.getRouteId())));
		assertNull(tx(d -> d.resolve(Party.class, r.getName())));

		// documents are not written through a DAO but by their model, which stamps them itself (markDirty)
		String folder = unique("dt-folder-");
		// callAsSystem runs as System rather than as the bound Administrator, so the creator
		// checked below is System.
		long id = Kernel.get(Repository.class).callAsSystem(s -> {
			s.createNode(folder);
			return s.createDocument(folder, "a.txt", new ByteArrayInputStream("x".getBytes())).getDocId();
		});
		Document doc = tx(d -> d.find(Document.class, id));
		assertEquals("System", tx(d -> d.find(Document.class, id).getCreatedBy().getName()));
		assertNotNull(doc.getCreatedDate());
		// Right after creation nothing has modified the document yet.
		assertNull(doc.getLastModified());
		// Adding a note is enough to set lastModified.
		Kernel.get(Repository.class).callAsSystem(s -> s.getDocument(id).notes().add("changed"));
		assertNotNull(tx(d -> d.find(Document.class, id)).getLastModified());

		// Removed by name; the null resolve that follows confirms the removal.
		tx(d -> d.getDao(Group.class).remove(d.resolve(Group.class, name)));
		assertNull(tx(d -> d.resolve(Party.class, name)));
	}

	@Test
	void seatCheckAndWritePermission() {
		// Two candidate Full users; only the first is created before the seat check.
		User[] full = new User[2];
		for (int i = 0; i < 2; i++) {
			full[i] = new User();
			full[i].setName(unique("dt-full-"));
			full[i].setLogin(full[i].getName());
			full[i].setPassword("Secret-123");
		}
		// the trial's one Full user beside the Administrator
		tx(d -> d.getDao(User.class).create(full[0]));
		// Built before the try so the same object is tried as the Full user and later created by
		// the Administrator.
		Template t = new Template();
		t.setName(unique("dt-template-"));
		t.setDocumentPath("_empty_");
		try {
			// The second Full user exceeds the seats and is refused with exactly this message.
			ValidationException seat = assertThrows(ValidationException.class, () -> tx(d -> d.getDao(User.class).create(full[1])));
			assertEquals("No licenses available", seat.getMessage());
			// With the Full user on the thread, creating a template is denied for lack of write
			// permission.
			Kernel.bind(User.class).toThreadLocal(full[0]);
			assertThrows(AccessDeniedException.class, () -> tx(d -> d.getDao(Template.class).create(t)));
		} finally {
			// The Administrator is rebound before the remove so it passes its permission check;
			// this frees the seat whether or not the asserts held.
			asAdministrator();
			tx(d -> d.getDao(User.class).remove(d.find(User.class, full[0].getId())));
		}
		// The denied create left no template behind.
		assertNull(tx(d -> d.resolve(Template.class, t.getName())));
		tx(d -> d.getDao(Template.class).create(t));
		// ensureConnected attaches t, which was created in the previous transaction, before the
		// removal.
		tx(d -> d.getDao(Template.class).remove(d.ensureConnected(t)));
	}

	@Test
	void resolveByNameAndPath() {
		assertTrue(tx(d -> d.resolve(Party.class, "Administrator")) instanceof User);
		assertTrue(tx(d -> d.resolve(Party.class, "Everyone")) instanceof Group);
		assertNull(tx(d -> d.resolve(Party.class, "dt-nobody")));
		// A path and a bare numeric id both resolve; here the path System/Templates gives node 2,
		// and the id 2 gives a node named in lowercase.
		assertEquals(2, (int) tx(d -> d.resolve(Node.class, "System/Templates").getNodeId()));
		assertEquals("templates", tx(d -> d.resolve(Node.class, "2").getName()));
		assertNull(tx(d -> d.resolve(Node.class, "System/none")));
	}

	@Test
	void failureRollsBackTheTransaction() {
		String name = unique("dt-rollback-");
		// The group is visible inside the transaction before the throw, which must roll it back.
		assertThrows(IllegalStateException.class, () -> tx(d -> {
			d.getDao(Group.class).create(new Group(name));
			assertNotNull(d.resolve(Party.class, name));
			throw new IllegalStateException("fail");
		}));
		// No transaction is left open on the thread after the failure.
		assertFalse(db.isTxActive());
		assertNull(tx(d -> d.resolve(Party.class, name)));
	}

	/** The program started again on the same database without reseed.db, with some roles, then all. */
	@Test
	void secondStartKeepsTheData() throws Exception {
		String name = unique("dt-kept-");
		tx(d -> d.getDao(Group.class).create(new Group(name)));
		// The child's output file and its own index directory go under build.dir, which defaults
		// to target.
		File dir = new File(System.getProperty("build.dir", "target"), "it/second");
		// Same JVM and classpath; reseed.db=false keeps the data, startup.roles limits the start
		// to db, core and web, and FTP is off with a free HTTP port so the child doesn't clash
		// with the running server, while data.dir is shared.
		List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Dreseed.db=false", "-Dstartup.roles=db,core,web",
				"-Dftp.enable=false", "-Dhttp.port=" + RunningServer.freePort(), "-Ddata.dir=" + System.getProperty("data.dir"),
				"-Dindex.dir=" + new File(dir, "index")));
		// Database and mail settings are copied from this JVM so the child reaches the same
		// database.
		for (String p : new String[] { "db.database", "smtp.host", "smtp.port" })
			cmd.add("-D" + p + "=" + System.getProperty(p));
		cmd.addAll(List.of(SecondStart.class.getName(), name));
		File out = new File(dir, "out.txt");
		dir.mkdirs();
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
		// Waits at most 120 seconds, then destroys a child that has not finished.
		if (!p.waitFor(120, TimeUnit.SECONDS))
			p.destroyForcibly();
		String log = Files.readString(out.toPath());
		// true,true,true means no Repository with the papertrail role off, a TaskManager present,
		// and a web server present.
		assertTrue(log.contains("RESULT roles=true,true,true"), log);
		// The group made here survived the restart, the Repository is present once all roles are
		// registered, and /ping answered 200.
		assertTrue(log.contains("RESULT kept=" + name + ",true,200"), log);
		assertFalse(log.contains(" ERROR "), log);
		assertEquals(0, p.exitValue());
		tx(d -> d.getDao(Group.class).remove(d.resolve(Group.class, name)));
	}

	/**
	 * Child entry point; it reports only through stdout lines that start with RESULT.
	 */
	public static class SecondStart {
		public static void main(String[] args) {
			// Any throwable is printed rather than rethrown, and System.exit(0) ends the JVM even
			// if the started kernel leaves threads running, so the parent judges by the printed
			// lines.
			try {
				run(args);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			System.exit(0);
		}

		static void run(String[] args) throws Exception {
			Kernel.instance().start();
			// role papertrail is off: its services are not there; core and web ones are
			System.out.println("RESULT roles=" + (Kernel.safeGet(Repository.class) == null) + ","
					+ (Kernel.safeGet(com.dorsatec.kernel.TaskManager.class) != null) + ","
					+ (Kernel.safeGet(com.dorsatec.kernel.web.JettyWebServer.class) != null));
			// Registering every role brings up the Repository that the first RESULT line found
			// missing.
			Kernel.container().registerRoles("*");
			// The cast chooses the value-returning callback type for the lambda.
			String kept = TxTemplate.execute((TxCallbackReturn<String>) d -> d.resolve(Party.class, args[0]).getName());
			int ping = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
					+ System.getProperty("http.port") + "/ping")).build(), HttpResponse.BodyHandlers.ofString()).statusCode();
			System.out.println("RESULT kept=" + kept + "," + (Kernel.safeGet(Repository.class) != null) + "," + ping);
		}
	}
}
