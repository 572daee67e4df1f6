/*
 * Runs the repository's FTP server against a hand-written client that speaks FTP over a control
 * socket and opens a passive data socket for each transfer. start creates a user over HTTP. That
 * user makes the top folder DIR over FTP; its node id and path are then read from the database,
 * and the user is granted Full Control on it. Each test works in its own subfolder of DIR and
 * checks results both through FTP and through SQL on the document, node and file_path tables.
 * Uploads become documents some time after the transfer ends, so most database checks go through
 * poll.
 */
package com.dorsatec.ftp;

import static com.dorsatec.RunningServer.poll;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsatec.Http;
import com.dorsatec.RunningServer;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TxCallbackReturn;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.monitoring.MonitoringServiceImpl;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The repository over FTP, with a plain FTP client on a socket, as a user of the repository. */
class FtpTest {
	/**
	 * The millisecond clock modulo 100000000 leaves at most eight digits; a reading ending in
	 * 00012345 gives ftp12345. The user's login, password and top folder all derive from it.
	 */
	static final String U = "ftp" + System.currentTimeMillis() % 100000000, PW = "Pw-" + U, DIR = "/" + U;
	/**
	 * NODE and PATH are filled in by start and read by the tests: the top folder's node id and its
	 * repository path.
	 */
	static Object NODE;
	static String PATH;

	@BeforeAll
	static void start() throws IOException {
		RunningServer.start();
		Http admin = new Http().login("Administrator", "");
		admin.post("/dao/create/User", "{\"name\":\"" + U + "\",\"login\":\"" + U + "\",\"password\":\"" + PW
				+ "\",\"email\":\"" + U + "@example.com\"}");
		// The folder is made as the new user before any permission mapping exists, and MKD must
		// answer 257.
		try (Ftp ftp = new Ftp(U, PW)) {
			assertTrue(ftp.cmd("MKD " + DIR).startsWith("257"));
		}
		// Only a node named U with no parent matches, the top folder just made; get(0) expects
		// exactly that row to exist.
		Map top = sql("SELECT nodeId, path FROM node WHERE name = ? AND parentNodeId IS NULL", U).get(0);
		NODE = top.get("nodeId");
		PATH = (String) top.get("path");
		admin.post("/dao/create/PermissionMapping", "{\"objectName\":\"node\",\"objectId\":\"" + NODE + "\",\"user\":\"" + U
				+ "\",\"role\":\"Full Control\"}");
	}

	@AfterAll
	static void stop() {
		RunningServer.sql("UPDATE users SET active = 0 WHERE name = ?", U); // gives the trial's one Full seat back
	}

	@Test
	void loginNeedsTheRepositoryPassword() throws IOException {
		// Wrong password, anonymous login and an unknown user must each get 530 in answer to PASS.
		for (String[] refused : new String[][] { { U, "wrong" }, { "anonymous", "guest@example.com" }, { "nobody" + U, PW } })
			try (Ftp ftp = new Ftp(null, null)) {
				ftp.cmd("USER " + refused[0]);
				assertTrue(ftp.cmd("PASS " + refused[1]).startsWith("530"), refused[0]);
			}
		try (Ftp ftp = new Ftp(U, PW)) {
			// After login, the working folder is shown as the root "/".
			assertTrue(ftp.cmd("PWD").startsWith("257 \"/\""));
		}
	}

	@Test
	void foldersAreMadeRenamedAndRemoved() throws IOException {
		try (Ftp ftp = new Ftp(U, PW)) {
			String d = DIR + "/folders";
			for (String f : new String[] { d, d + "/sub", d + "/gone" })
				assertTrue(ftp.cmd("MKD " + f).startsWith("257"), f);
			// A second MKD of an existing folder answers 550.
			assertTrue(ftp.cmd("MKD " + d + "/sub").startsWith("550"), "already there");
			assertTrue(ftp.cmd("RMD " + d + "/gone").startsWith("250"));
			ftp.rename(d + "/sub", d + "/renamed");
			assertEquals("renamed", ftp.list("NLST " + d).trim());
			// In a LIST line, a folder starts with 'd' and ends with a space and its name.
			assertTrue(ftp.list("LIST " + DIR).lines().anyMatch(l -> l.startsWith("d") && l.endsWith(" folders")));
			assertTrue(ftp.cmd("CWD " + d + "/renamed").startsWith("250"));
			assertTrue(ftp.cmd("PWD").startsWith("257 \"" + d + "/renamed\""));
		}
		// The database must hold only the renamed folder under PATH: the removed one and the old
		// name are gone.
		assertEquals(List.of("renamed"), sql("SELECT name FROM node WHERE path LIKE ? AND name IN ('sub', 'gone', 'renamed')",
				PATH + "%").stream().map(r -> r.get("name")).toList());
	}

	@Test
	void aFolderRenamedIntoAnotherFolderIsMovedThere() throws IOException {
		try (Ftp ftp = new Ftp(U, PW)) {
			String d = DIR + "/moves";
			for (String f : new String[] { d, d + "/from", d + "/from/sub", d + "/to" })
				assertTrue(ftp.cmd("MKD " + f).startsWith("257"), f);
			ftp.store("STOR " + d + "/from/sub/in.txt", "in".getBytes());
			// The document must exist before the rename, so the move works on a stored file rather
			// than a pending upload.
			poll(() -> !docs("in.txt").isEmpty());
			ftp.rename(d + "/from/sub", d + "/to/moved");
			assertEquals("moved", ftp.list("NLST " + d + "/to").trim());
			// After the move, the source folder lists nothing.
			assertTrue(ftp.list("NLST " + d + "/from").isBlank());
			assertArrayEquals("in".getBytes(), ftp.retr("RETR " + d + "/to/moved/in.txt"));
		}
	}

	@Test
	void uploadsBecomeDocumentsWithVersions() throws IOException {
		try (Ftp ftp = new Ftp(U, PW)) {
			String d = DIR + "/docs";
			// The MKD replies are ignored; only the CWD is checked.
			ftp.cmd("MKD " + d);
			ftp.cmd("MKD " + d + "/other");
			assertTrue(ftp.cmd("CWD " + d).startsWith("250"));
			ftp.store("STOR a.txt", "first".getBytes());
			poll(() -> !docs("a.txt").isEmpty());
			Object doc = docs("a.txt").get(0).get("docId");
			assertArrayEquals("first".getBytes(), ftp.retr("RETR a.txt"));
			assertTrue(ftp.list("LIST").contains(" a.txt"));

			ftp.store("STOR a.txt", "second, longer".getBytes());
			poll(() -> new String(ftp.retr("RETR " + d + "/a.txt")).equals("second, longer"));
			// The second upload is stored into the same document, not as a new one.
			assertEquals(List.of(doc), docs("a.txt").stream().map(r -> r.get("docId")).toList(), "the same document");
			// stored (RETR reads a pending upload): a rename before that re-files the upload, not the document
			poll(() -> sql("SELECT 1 FROM file_path WHERE docId = ? AND path = 'source' AND size = 14", doc).size() == 1);
			// At least two entries under versions/ exist: one for each upload.
			assertTrue(sql("SELECT path FROM file_path WHERE docId = ? AND path LIKE 'versions/%'", doc).size() >= 2);

			ftp.rename("a.txt", "b.txt");
			// The rename is seen once b.txt exists and a.txt no longer does.
			poll(() -> !docs("b.txt").isEmpty() && docs("a.txt").isEmpty());
			ftp.rename("b.txt", d + "/other/m.txt"); // moved under a new name
			poll(() -> ftp.list("NLST " + d + "/other").contains("m.txt"));
			// The working folder lists only "other", since b.txt left it under its new name.
			assertEquals("other", ftp.list("NLST").trim());
			assertEquals(doc, docs("m.txt").get(0).get("docId"));

			assertTrue(ftp.cmd("DELE " + d + "/other/m.txt").startsWith("250"));
			poll(() -> ftp.list("NLST " + d + "/other").isBlank());
			poll(() -> sql("SELECT docId FROM document WHERE docId = ?", doc).isEmpty()); // a copy of it goes to the Trash
			// The deleted m.txt is found in the Trash as m.trash.
			assertFalse(sql("SELECT docId FROM document WHERE filename = 'm.trash' AND nodePath = (SELECT path FROM node WHERE name = 'Trash')").isEmpty());
			// a path below the working folder names a file in that folder
			ftp.store("STOR other/c.txt", "c".getBytes());
			poll(() -> !docs("c.txt").isEmpty());
			assertArrayEquals("c".getBytes(), ftp.retr("RETR other/c.txt"));
		}
	}

	@Test
	void aFileRenamedToANameWithoutADotTakesIt() throws IOException {
		try (Ftp ftp = new Ftp(U, PW)) {
			ftp.makeAndEnter(DIR + "/plain");
			ftp.store("STOR readme.txt", "r".getBytes());
			poll(() -> !docs("readme.txt").isEmpty());
			ftp.rename("readme.txt", "README");
			// The new name has no extension, and the document takes that name as given.
			poll(() -> !docs("README").isEmpty() && docs("readme.txt").isEmpty());
		}
	}

	@Test
	void aFileStoredTwiceInARowHoldsTheSecondUpload() throws IOException {
		try (Ftp ftp = new Ftp(U, PW)) {
			ftp.makeAndEnter(DIR + "/twice");
			// the second STOR comes while the first is still pending (within ftp.merge.period)
			ftp.store("STOR t.txt", "first".getBytes());
			ftp.store("STOR t.txt", "second".getBytes());
			poll(() -> !docs("t.txt").isEmpty());
			assertArrayEquals("second".getBytes(), ftp.retr("RETR t.txt"));
		}
	}

	@Test
	void anAppendThatTakesLongerThanTheMergePeriodKeepsAllItsBytes() throws Exception {
		try (Ftp ftp = new Ftp(U, PW)) {
			ftp.makeAndEnter(DIR + "/append");
			ftp.store("STOR r.txt", "first".getBytes());
			// appended to the pending upload, in two pieces seconds apart (ftp.merge.period is 1 s)
			try (Socket data = ftp.passive()) {
				assertTrue(ftp.cmd("APPE r.txt").startsWith("150"));
				data.getOutputStream().write("second".getBytes());
				// The 4 s pause exceeds the 1 s merge period between the two pieces of one append.
				Thread.sleep(4000);
				data.getOutputStream().write("third".getBytes());
			}
			// The 226 is read only after the data socket has closed, which ends the append.
			assertTrue(ftp.reply().startsWith("226"));
			poll(() -> !docs("r.txt").isEmpty());
			// All three pieces must be in the file, in order.
			assertArrayEquals("firstsecondthird".getBytes(), ftp.retr("RETR r.txt"));
		}
	}

	@Test
	void anAppendToAStoredFileKeepsItsContent() throws IOException {
		try (Ftp ftp = new Ftp(U, PW)) {
			ftp.makeAndEnter(DIR + "/log");
			ftp.store("STOR l.txt", "head".getBytes());
			// Waiting for the document makes APPE work on a stored file, not on the pending
			// upload.
			poll(() -> !docs("l.txt").isEmpty());
			Object doc = docs("l.txt").get(0).get("docId");
			ftp.store("APPE l.txt", "tail".getBytes());
			// 8 bytes is "head" plus "tail".
			poll(() -> sql("SELECT 1 FROM file_path WHERE docId = ? AND path = 'source' AND size = 8", doc).size() == 1);
			assertArrayEquals("headtail".getBytes(), ftp.retr("RETR l.txt"));
		}
	}

	@Test
	void aFileRenamedAndBackIsUpdatedByAnUploadToItsName() throws IOException {
		try (Ftp ftp = new Ftp(U, PW)) {
			ftp.makeAndEnter(DIR + "/undo");
			ftp.store("STOR u.txt", "u".getBytes());
			poll(() -> !docs("u.txt").isEmpty());
			Object doc = docs("u.txt").get(0).get("docId");
			ftp.rename("u.txt", "v.txt");
			ftp.rename("v.txt", "u.txt");
			ftp.store("STOR u.txt", "new".getBytes());
			// The same docId gets a source of 3 bytes, the length of "new", so the upload after
			// renaming back updated the original document.
			poll(() -> sql("SELECT 1 FROM file_path WHERE docId = ? AND path = 'source' AND size = 3", doc).size() == 1);
		}
	}

	@Test
	void aFileRenamedTwiceLeavesTheMiddleNameFree() throws IOException {
		try (Ftp ftp = new Ftp(U, PW)) {
			ftp.makeAndEnter(DIR + "/twice-renamed");
			ftp.store("STOR p.txt", "p".getBytes());
			poll(() -> !docs("p.txt").isEmpty());
			ftp.rename("p.txt", "q.txt");
			ftp.rename("q.txt", "s.txt");
			poll(() -> !docs("s.txt").isEmpty());
			// q.txt, the middle name, takes a new upload as a new document, while s.txt keeps the
			// first content and p.txt is gone.
			ftp.store("STOR q.txt", "q".getBytes());
			poll(() -> !docs("q.txt").isEmpty());
			assertArrayEquals("p".getBytes(), ftp.retr("RETR s.txt"));
			assertTrue(docs("p.txt").isEmpty());
		}
	}

	@Test
	void filesSavedThroughABackupNameKeepTheirNewContent() throws IOException {
		try (Ftp ftp = new Ftp(U, PW)) {
			ftp.makeAndEnter(DIR + "/safe");
			// an editor's safe save: the file is renamed aside and written again; then keep.txt's copy aside is deleted
			for (String f : new String[] { "bak.txt", "keep.txt" }) {
				ftp.store("STOR " + f, "old".getBytes());
				poll(() -> !docs(f).isEmpty());
				ftp.rename(f, f + "~");
				ftp.store("STOR " + f, "new content".getBytes());
			}
			assertTrue(ftp.cmd("DELE keep.txt~").startsWith("250"));
			// The deleted keep.txt~ is found as keep.trash, titled with the folder path U/safe.
			poll(() -> !docs("bak.txt").isEmpty() && !docs("keep.txt").isEmpty()
					&& !sql("SELECT 1 FROM document WHERE filename = 'keep.trash' AND title LIKE ?", U + "/safe (%").isEmpty());
			assertArrayEquals("new content".getBytes(), ftp.retr("RETR bak.txt"));
			assertArrayEquals("old".getBytes(), ftp.retr("RETR bak.txt~"));
			assertArrayEquals("new content".getBytes(), ftp.retr("RETR keep.txt"));
			assertTrue(ftp.cmd("SIZE keep.txt~").startsWith("550"), "the name aside is gone, a DELE of it would delete keep.txt");
		}
	}

	@Test
	void removingAFolderRemovesItsFoldersAndDocuments() throws IOException {
		try (Ftp ftp = new Ftp(U, PW)) {
			String d = DIR + "/full";
			ftp.cmd("MKD " + d);
			ftp.cmd("MKD " + d + "/child");
			ftp.store("STOR " + d + "/child/in.txt", "in".getBytes());
			poll(() -> !docs("in.txt").isEmpty());
			// RMD succeeds on a folder that still holds a subfolder and a document.
			assertTrue(ftp.cmd("RMD " + d).startsWith("250"));
		}
		assertTrue(sql("SELECT nodeId FROM node WHERE name = 'child' AND path LIKE ?", PATH + "%").isEmpty());
		assertTrue(docs("in.txt").isEmpty()); // it goes to the Trash
	}

	@Test
	void temporaryFilesStayOutOfTheRepository() throws Exception {
		try (Ftp ftp = new Ftp(U, PW)) {
			assertTrue(ftp.cmd("CWD " + DIR).startsWith("250"));
			ftp.store("STOR .DS_Store", "finder".getBytes());
			ftp.store("STOR __ExpanDrive_write_test.txt", "probe".getBytes());
			assertArrayEquals("finder".getBytes(), ftp.retr("RETR .DS_Store"));
			assertTrue(ftp.cmd("DELE __ExpanDrive_write_test.txt").startsWith("250"));
			ftp.store("STOR real.txt", "real".getBytes());
			// real.txt becoming a document shows that uploads have been stored by this point, so
			// the absence checked next is not just an upload still pending.
			poll(() -> !docs("real.txt").isEmpty());
			assertTrue(docs(".DS_Store").isEmpty() && docs("__ExpanDrive_write_test.txt").isEmpty());
			// The temporary file does not show in a listing either.
			assertFalse(ftp.list("NLST").contains("DS_Store"));
		}
	}

	@Test
	void aDocumentRenamedToATemporaryNameIsRenamedBack() throws IOException {
		try (Ftp ftp = new Ftp(U, PW)) {
			ftp.makeAndEnter(DIR + "/aside");
			ftp.store("STOR kept.txt", "kept".getBytes());
			poll(() -> !docs("kept.txt").isEmpty());
			ftp.rename("kept.txt", "kept.DS_Store");
			poll(() -> ftp.retr("RETR kept.DS_Store").length == 0); // the rename is done: the name is a temporary file's
			assertTrue(ftp.cmd("RNFR kept.DS_Store").startsWith("350"));
			String back = ftp.cmd("RNTO kept.txt");
			assertTrue(back.startsWith("250"), back);
			assertArrayEquals("kept".getBytes(), ftp.retr("RETR kept.txt"));
			// Exactly one document is named kept.txt after the name is given back.
			assertEquals(1, docs("kept.txt").size());
		}
	}

	@Test
	void monitoringCountsRequestsForTheHealthCheck() throws IOException {
		Http admin = new Http().login("Administrator", "");
		// Both counts are taken before the session, so the checks below compare differences.
		long requests = ftpRequests(admin), connections = ftpConnections(admin);
		try (Ftp ftp = new Ftp(U, PW)) {
			ftp.cmd("NOOP");
			ftp.cmd("PWD");
		}
		assertTrue(ftpRequests(admin) >= requests + 6, "USER, PASS, TYPE, NOOP, PWD, QUIT");
		// The health line counts exactly one more connection for this session.
		assertEquals(connections + 1, ftpConnections(admin));
	}

	/** The ftp-request counts MonitoringFtplet made, as the monitoring service keeps them per minute. */
	static long ftpRequests(Http admin) {
		// Samples are recorded first, so the counts of this minute are in the list.
		Kernel.get(MonitoringServiceImpl.class).recordSamples();
		// Each list entry is a pair; the counts in its second element are summed.
		return new JSONArray(admin.get("/monitoring/list/ftp-request").body()).toList().stream()
				.mapToLong(p -> ((Number) ((List<?>) p).get(1)).longValue()).sum();
	}

	/** The connections of the FTP line in /health. */
	static long ftpConnections(Http admin) {
		String html = admin.get("/health?checks=ftp").body();
		// The connection count is read from the FTP row of the health page, which must report
		// GOOD.
		Matcher m = Pattern.compile("<td>FTP</td><td>GOOD</td><td>requests = \\d+ connections = (\\d+)").matcher(html);
		assertTrue(m.find(), html);
		return Long.parseLong(m.group(1));
	}

	static List<Map> docs(String filename) {
		// nodePath LIKE PATH% limits the search to documents under this run's top folder.
		return sql("SELECT docId FROM document WHERE filename = ? AND nodePath LIKE ?", filename, PATH + "%");
	}

	static List<Map> sql(String sql, Object... params) {
		// Runs the query in a nested transaction of its own; each row comes back as a map from
		// column to value.
		return TxTemplate.executeInNestedTx((TxCallbackReturn<List<Map>>) d -> d.querySql(sql, params));
	}

	/** A few lines of FTP: one control connection, passive data connections. */
	@Test
	void aTenantsUserWorksInTheFolderListedAtHerRoot() throws IOException {
		Http admin = new Http().login("Administrator", "");
		String t = "tn" + U, tenant = "Tn" + U;
		admin.post("/dao/create/User", "{\"name\":\"" + t + "\",\"login\":\"" + t + "\",\"password\":\"" + PW
				+ "\",\"userType\":\"PORTAL\",\"tenant\":\"" + tenant + "\"}");
		try {
			// Creates the folder In under the tenant's folder; the query below then finds the
			// tenant's node by name.
			admin.put("/public/node/" + tenant + "/In", new byte[0], "text/plain");
			admin.post("/dao/create/PermissionMapping", "{\"objectName\":\"node\",\"objectId\":\""
					+ sql("SELECT nodeId FROM node WHERE name = ?", tenant).get(0).get("nodeId") + "\",\"user\":\"" + t + "\",\"role\":\"Full Control\"}");
			try (Ftp ftp = new Ftp(t, PW)) {
				// her root lists the folders of her tenant by their names, as the web pages do
				assertEquals("In", ftp.list("NLST /").trim());
				// The CWD reply shows the real path, with the tenant folder in front.
				assertTrue(ftp.cmd("CWD /In").startsWith("250 Directory changed to /" + tenant + "/In"));
				ftp.store("STOR a.txt", "hello".getBytes());
				assertArrayEquals("hello".getBytes(), ftp.retr("RETR /In/a.txt"));
			}
			// The upload must become a document in In, directly under the tenant's node.
			poll(() -> !sql("SELECT d.docId FROM document d JOIN node n ON n.nodeId = d.nodeId WHERE d.filename = 'a.txt' AND n.name = 'In'"
					+ " AND n.parentNodeId = (SELECT nodeId FROM node WHERE name = ?)", tenant).isEmpty());
		} finally {
			RunningServer.sql("UPDATE users SET active = 0 WHERE name = ?", t);
		}
	}

	/**
	 * One FTP control connection; every transfer opens its own passive data socket.
	 */
	static class Ftp implements Closeable {
		final Socket socket;
		final BufferedReader in;
		final Writer out;

		Ftp(String user, String password) throws IOException {
			// The control connection goes to the server's FTP port on the loopback address.
			socket = new Socket("127.0.0.1", RunningServer.ftpPort);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out = new java.io.OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			// The greeting is read before any command, or every later reply would be one behind.
			reply();
			if (user != null) {
				cmd("USER " + user);
				assertTrue(cmd("PASS " + password).startsWith("230"));
			}
			// Binary type moves bytes unchanged, so sizes such as 14, 8 and 3 checked in file_path
			// match the bytes sent.
			cmd("TYPE I");
		}

		String cmd(String command) {
			try {
				// FTP commands end in CRLF; the flush sends the command before the reply is
				// awaited.
				out.write(command + "\r\n");
				out.flush();
				return reply();
			} catch (IOException e) {
				// Wrapped unchecked, so cmd can be called inside poll's lambdas.
				throw new IllegalStateException(e);
			}
		}

		String reply() throws IOException {
			String line = in.readLine();
			// A reply whose fourth character is '-' spans several lines. Reading goes on until a
			// line starting with the same code and a space, and that final line is returned; for
			// example, "211-Features" through "211 End" gives "211 End".
			while (line.length() > 3 && line.charAt(3) == '-')
				for (String code = line.substring(0, 3); !(line = in.readLine()).startsWith(code + " ");)
					;
			return line;
		}

		/** A passive data connection (PASV), opened before its transfer command. */
		Socket passive() throws IOException {
			// The pattern takes the last two numbers before ')' in the PASV reply.
			Matcher m = Pattern.compile("(\\d+),(\\d+)\\)").matcher(cmd("PASV"));
			assertTrue(m.find());
			// The port is the high byte times 256 plus the low byte: 195,80 gives 195 * 256 + 80 =
			// 50000. The address in the reply is not used; loopback is.
			return new Socket("127.0.0.1", Integer.parseInt(m.group(1)) * 256 + Integer.parseInt(m.group(2)));
		}

		/** Makes the folder (MKD, whether or not it is there) and works in it (CWD). */
		void makeAndEnter(String folder) {
			cmd("MKD " + folder);
			assertTrue(cmd("CWD " + folder).startsWith("250"));
		}

		/** Renames from to to (RNFR, RNTO), each answered as it should be. */
		void rename(String from, String to) {
			assertTrue(cmd("RNFR " + from).startsWith("350"));
			assertTrue(cmd("RNTO " + to).startsWith("250"));
		}

		/** Runs a transfer command over a passive data connection, sending upload or reading what comes. */
		byte[] data(String command, byte[] upload) {
			try (Socket data = passive()) {
				String start = cmd(command);
				// 150 means the server has opened the transfer on the data connection.
				assertTrue(start.startsWith("150"), command + ": " + start);
				byte[] read = new byte[0];
				if (upload != null) {
					// Closing the stream closes the data socket, which marks the end of the
					// upload; the 226 reply comes after that.
					try (OutputStream o = data.getOutputStream()) {
						o.write(upload);
					}
				} else {
					// Reading runs until the server closes the data connection.
					read = data.getInputStream().readAllBytes();
				}
				// The transfer's closing reply is read from the control connection after the data
				// is done.
				String end = reply();
				assertTrue(end.startsWith("226"), command + ": " + end);
				return read;
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		void store(String command, byte[] content) {
			// Upload commands (STOR, APPE) give back an empty array, which is dropped.
			data(command, content);
		}

		byte[] retr(String command) {
			return data(command, null);
		}

		String list(String command) {
			// Listings are decoded as UTF-8 text.
			return new String(data(command, null), StandardCharsets.UTF_8);
		}

		@Override
		public void close() throws IOException {
			// QUIT's reply is read before the socket is closed.
			cmd("QUIT");
			socket.close();
		}
	}
}
