/*
 * Tests the PQL query language in two ways. The first evaluates WHERE conditions in-process
 * against the fixed map DOC through a MapValueResolver. The second runs end-to-end searches on the
 * /document/pql endpoint of a server started once before all tests. Each server test makes its own
 * uniquely named top-level folder with folder(), uploads small files whose index values travel as
 * URL query parameters, and reads back the matching filenames through names(). Searches that
 * depend on the full-text index go through indexed() or RunningServer.poll, which retry until
 * something is found, because the indexer runs behind the uploads.
 */
package com.dorsatec.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsatec.Http;
import com.dorsatec.RunningServer;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.node.DateIndexField;
import com.dorsatec.node.NumberIndexField;
import com.dorsatec.pql.PQL;
import com.dorsatec.pql.Query;
import com.dorsatec.rule.RuleManager;
import com.dorsatec.utils.MapValueResolver;
import com.dorsatec.utils.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules of PQL as a filter and as a search over the index tables and the full-text index. */
class PqlTest {
	/**
	 * The one document every match() call is evaluated against; Amount is held as the text "9" yet
	 * the assertions compare it as a number, and the key Missing is deliberately absent so IS NULL
	 * can be tested.
	 */
	static final Map<String, Object> DOC = new HashMap<>(Map.of("Name", "Invoice 42", "Amount", "9", "Due", "2024-01-05", "Status", "open"));

	@BeforeAll
	static void start() {
		// Every test that logs in with Http or calls RunningServer needs this server up before it
		// runs.
		RunningServer.start();
	}

	static boolean match(String where) {
		// Callers pass only the condition; the result is whether DOC satisfies it.
		return PQL.evaluate("SELECT * FROM X WHERE " + where, new MapValueResolver(DOC));
	}

	@Test
	void operatorsDatesAndOrAsAFilter() {
		// "Invoice 42" equals 'invoice 42', so = ignores case; <> is the same operator as != and
		// also ignores case, which is why 'OPEN' counts as equal and the check fails.
		assertTrue(match("Name = 'invoice 42'") && match("Status != 'closed'") && !match("Status <> 'OPEN'"));
		// Numeric comparison: the stored text "9" is under 10 and equals 9 at both bounds.
		assertTrue(match("Amount < 10") && !match("Amount > 10") && match("Amount >= 9") && match("Amount <= 9"));
		// A * inside an = value acts as a wildcard, as % does for LIKE.
		assertTrue(match("Name LIKE 'Inv%'") && match("Name = 'Inv*'") && !match("Name NOT LIKE 'Inv%'"));
		assertTrue(match("Status IN ('open', 'new')") && match("Status NOT IN ('closed')") && !match("Status IN ('closed')"));
		assertTrue(match("Amount BETWEEN 5 AND 10") && !match("Amount NOT BETWEEN 5 AND 10") && !match("Amount BETWEEN 10 AND 100"));
		// An absent key counts as null, so it matches IS NULL and fails any equality.
		assertTrue(match("Missing IS NULL") && match("Name IS NOT NULL") && !match("Missing = 'x'"));
		// 'today' is the current date, and Due (2024-01-05) is not after it as long as the test
		// runs after that day.
		assertTrue(match("Due AFTER '2024-01-01'") && match("Due BEFORE '2024-02-01'") && !match("Due AFTER 'today'"));
		// AND binds tighter than OR; brackets change that
		assertTrue(match("Status = 'closed' AND Amount = 1 OR Amount = 9"));
		// With the brackets, the false Status term sinks the whole condition even though Amount =
		// 9 holds.
		assertFalse(match("Status = 'closed' AND (Amount = 1 OR Amount = 9)"));
		assertTrue(match("(Status = 'closed' OR Amount = 9) AND Due AFTER '2023-12-31'"));
		// compile returns a reusable object whose run takes the map itself and returns the result
		// as an Object.
		assertTrue((Boolean) PQL.compile("SELECT * FROM X WHERE Amount > 5 AND Name LIKE '%42'").run(DOC));
		// A doubled quote escapes a quote inside a literal, and a quoted source name is accepted
		// after FROM.
		assertTrue(PQL.isValid("SELECT a FROM 'F' WHERE a = 'it''s'"));
		// A missing source, an unclosed bracket and an unknown operator are each rejected; the
		// checks are OR-ed, so any one accepted fails the test.
		assertFalse(PQL.isValid("SELECT a FROM WHERE a = 1") || PQL.isValid("SELECT a FROM F WHERE (a = 1") || PQL.isValid("SELECT a FROM F WHERE a ~ 1"));
	}

	@Test
	void anEmptyValueIsNoDateAndNoNumberInAFilter() {
		// as in a search: a document whose Due and Amount were left empty is neither after, before nor under anything
		MapValueResolver empty = new MapValueResolver(Map.of("Due", "", "Amount", ""));
		// evaluate also accepts a bare condition with no SELECT ... FROM around it.
		assertFalse(PQL.evaluate("Due AFTER '2024-01-01' OR Due BEFORE 'today'", empty));
		assertFalse(PQL.evaluate("Amount < 10", empty));
	}

	@Test
	void statementsSubFoldersOrderingAndTheShortForm() {
		// A trailing * on the source means sub-folders too, and a double-quoted selector with a
		// space counts as a single column.
		Query q = PQL.parse("SELECT filename, \"Due Date\" FROM Finance/Invoices* WHERE Amount > 5 ORDER BY Amount DESC, filename");
		// The star is stripped from the node and turned into a recursive predicate.
		assertEquals("Finance/Invoices", q.getNode());
		assertEquals(2, q.getSelectors().size());
		assertEquals("true", String.valueOf(q.getPredicates("recursive").get(0).getValue()));
		// DESC maps to false and the default direction to true.
		assertEquals(Map.of("Amount", false, "filename", true), q.getOrderBy());
		// Inside quotes the star is part of the name, so no recursive predicate is added.
		assertTrue(PQL.parse("SELECT * FROM 'Finance/Invoices*'").getPredicates("recursive").isEmpty());
		// In the short form, path/field=value pairs are joined with &; the three predicates are
		// the two fields plus the recursive one from the star.
		Query shortForm = PQL.parse("Finance/Invoices*/Name=x&Kind=y");
		assertEquals("Finance/Invoices", shortForm.getNode());
		assertEquals(3, shortForm.getPredicates().size());
	}

	@Test
	void searchesCompareNumbersDatesAndTextAsTheirTypes() throws Exception {
		Http admin = new Http().login("Administrator", "");
		// The documents go into Sub, so only a recursive source (root*) reaches them.
		String root = folder(admin, "Pql", "/Sub");
		String[][] docs = {{"n9", "9", "2024-01-05", "zebra crossing"}, {"n10", "10", "2023-12-31", "plain words"}, {"n100", "100", "2024-03-01", "more words"}};
		for (String[] d : docs)
			assertEquals(200, admin.put("/public/file/" + root + "/Sub/" + d[0] + ".txt?Amount=" + d[1] + "&Due=" + d[2], d[3].getBytes(), "text/plain").statusCode());
		String from = "SELECT filename FROM " + root + "* WHERE ";
		// 9 < 10 < 100 as numbers (as text "100" < "9")
		assertEquals("n10,n100", names(admin, from + "Amount > 9 ORDER BY Amount"));
		// Descending order gives 100, 10, 9.
		assertEquals("n100,n10,n9", names(admin, from + "Amount >= 9 ORDER BY Amount DESC"));
		assertEquals("n9,n100", names(admin, from + "Due AFTER '2024-01-01' ORDER BY Due"));
		// Only n10 is before 2024; no document has Amount 1000.
		assertEquals("n10", names(admin, from + "Due BEFORE '2024-01-01' OR Amount = 1000"));
		// createdDate is a built-in column every document has; filename DESC puts n9 before n10.
		assertEquals("n9,n10", names(admin, from + "Amount IN (9, 10) AND createdDate AFTER '2000-01-01' ORDER BY filename DESC"));
		// Without the star, and quoted, only the root itself is searched, and it holds no
		// documents.
		assertEquals("", names(admin, "SELECT filename FROM '" + root + "' WHERE Amount > 0"));
		// An incomplete condition is rejected with a non-200 status.
		assertNotEquals(200, admin.get("/document/pql?query=" + Http.enc(from + "Amount >")).statusCode());
		// one group, of the documents with no Kind
		assertTrue(admin.get("/document/pql?query=" + Http.enc("SELECT Kind, count FROM " + root + "* GROUP BY Kind")).body().startsWith("{\"items\":[[\"\",\"3\"]]"));
		// the content is found through the full-text index once the indexer has caught up
		assertEquals("n9", indexed(admin, from + "text = 'zebra'"));

		NumberIndexField number = new NumberIndexField("Amount", "Amount");
		// Trailing characters after a number make validate return a message; a clean value gives
		// an empty result.
		number.setValue("12x");
		assertFalse(Utils.isEmpty(number.validate()));
		number.setValue("12");
		assertTrue(Utils.isEmpty(number.validate()));
		DateIndexField date = new DateIndexField();
		// The same holds for a date: any trailing garbage is reported.
		date.setValue("05/01/2024x");
		assertFalse(Utils.isEmpty(date.validate()));
		date.setValue("2024-01-05");
		assertTrue(Utils.isEmpty(date.validate()));
	}

	@Test
	void activityListsEachAuditOfADocumentOnce() throws Exception {
		Http admin = new Http().login("Administrator", "");
		String root = folder(admin, "Act", "");
		// The upload's response body is the new document's id, used to address its indexes.
		String doc = admin.put("/public/file/" + root + "/a.txt?Amount=1&Due=2024-01-05", "x".getBytes(), "text/plain").body();
		// An _audit value has the form TYPE:text and is answered with 204.
		assertEquals(204, admin.form("/public/indexes/" + doc, Map.of("_audit", "CHECKED_IN:once")).statusCode());
		// an audit of a type that is not activity (pql.data.source.activity.auditTypes) is left out
		assertEquals(204, admin.form("/public/indexes/" + doc, Map.of("_audit", "EMAILED:mailed")).statusCode());
		// the folder's documents are found through the full-text index once the indexer has caught up
		assertEquals("a", indexed(admin, "SELECT filename, audit FROM Activity WHERE node = '" + root + "'"));
	}

	@Test
	void activityKeepsTheConditionsOnTheDocuments() throws Exception {
		Http admin = new Http().login("Administrator", "");
		String root = folder(admin, "ActWhere", "");
		for (String name : new String[] {"a", "b"}) {
			String doc = admin.put("/public/file/" + root + "/" + name + ".txt", "x".getBytes(), "text/plain").body();
			assertEquals(204, admin.form("/public/indexes/" + doc, Map.of("_audit", "CHECKED_IN:" + name)).statusCode());
		}
		// Of the two audited documents, only the one matching the filename condition is returned.
		assertEquals("b", indexed(admin, "SELECT filename FROM Activity WHERE node = '" + root + "' AND filename = 'b.txt'"));
		// a user that is not there has no activity
		assertEquals("", names(admin, "SELECT filename FROM Activity WHERE node = '" + root + "' AND user = 'nobody'"));
	}

	@Test
	void activityDatesKeepTheirComparison() throws Exception {
		Http admin = new Http().login("Administrator", "");
		String root = folder(admin, "ActDate", "");
		String doc = admin.put("/public/file/" + root + "/a.txt", "x".getBytes(), "text/plain").body();
		assertEquals(204, admin.form("/public/indexes/" + doc, Map.of("_audit", "CHECKED_IN:today")).statusCode());
		String activity = "SELECT filename FROM Activity WHERE node = '" + root + "' AND date ";
		// The audit was written today, so it is before tomorrow but not before yesterday.
		assertEquals("a", indexed(admin, activity + "< 'tomorrow'"));
		assertEquals("", names(admin, activity + "< 'yesterday'"));
	}

	@Test
	void activityComparesDecimalsAsNumbers() throws Exception {
		Http admin = new Http().login("Administrator", "");
		String root = folder(admin, "ActNum", "");
		for (String[] d : new String[][] {{"a", "7.5"}, {"b", "20"}}) {
			String doc = admin.put("/public/file/" + root + "/" + d[0] + ".txt?Amount=" + d[1], "x".getBytes(), "text/plain").body();
			assertEquals(204, admin.form("/public/indexes/" + doc, Map.of("_audit", "CHECKED_IN:" + d[0])).statusCode());
		}
		// 7.5 < 10 holds only numerically; as text, "7.5" sorts after "10". And 20 fails either
		// way.
		assertEquals("a", indexed(admin, "SELECT filename FROM Activity WHERE node = '" + root + "' AND Amount < 10"));
	}

	@Test
	void notInASubQueryThatFindsNothingKeepsEveryDocument() {
		Http admin = new Http().login("Administrator", "");
		String root = folder(admin, "NotIn", "");
		for (String name : new String[] {"a", "b"})
			assertEquals(200, admin.put("/public/file/" + root + "/" + name + ".txt?Amount=1", "x".getBytes(), "text/plain").statusCode());
		// The sub-query finds no document, so NOT IN an empty list keeps every document.
		assertEquals("a,b", names(admin, "SELECT filename FROM " + root + " WHERE docId NOT IN (SELECT docId FROM " + root + " WHERE Amount = 2) ORDER BY filename"));
		// on a field, OR-ed with another condition
		assertEquals("a,b", names(admin, "SELECT filename FROM " + root + " WHERE Amount NOT IN (SELECT Amount FROM " + root + " WHERE Amount = 2) OR Amount = 0 ORDER BY filename"));
	}

	@Test
	void aSubQueryGivesTheValuesOfTheDocumentsThatHaveOne() {
		Http admin = new Http().login("Administrator", "");
		String root = folder(admin, "SubRef", "");
		// a's id, returned by the upload, becomes b's Ref value.
		String a = admin.put("/public/file/" + root + "/a.txt", "x".getBytes(), "text/plain").body();
		for (String name : new String[] {"b.txt?Ref=" + a, "c.txt"})
			assertEquals(200, admin.put("/public/file/" + root + "/" + name, "x".getBytes(), "text/plain").statusCode());
		// a and c have no Ref
		assertEquals("a", names(admin, "SELECT filename FROM " + root + " WHERE docId IN (SELECT Ref FROM " + root + ")"));
	}

	@Test
	void notInAndNotBetweenOnABuiltInColumnKeepTheDocumentsWithoutAValue() {
		Http admin = new Http().login("Administrator", "");
		String root = folder(admin, "NotNull", "");
		assertEquals(200, admin.put("/public/file/" + root + "/a.txt", "x".getBytes(), "text/plain").statusCode());
		// as title != 'x' does: a document with no title (never modified) is not in the list (the range)
		assertEquals("a", names(admin, "SELECT filename FROM " + root + " WHERE title NOT IN ('x')"));
		// The untouched document is kept even though it falls outside a range on a built-in date
		// column.
		assertEquals("a", names(admin, "SELECT filename FROM " + root + " WHERE lastModified NOT BETWEEN '2000-01-01' AND '2001-01-01'"));
	}

	@Test
	void aStatusIsMatchedByAPattern() {
		Http admin = new Http().login("Administrator", "");
		String root = folder(admin, "StatusLike", "");
		assertEquals(200, admin.put("/public/file/" + root + "/a.txt", "x".getBytes(), "text/plain").statusCode());
		// A new upload starts in a status matching 'fil%' (the export test shows it as Filed).
		assertEquals("a", names(admin, "SELECT filename FROM " + root + " WHERE status LIKE 'fil%'"));
	}

	@Test
	void documentsWithoutTheValueComeLastInADescendingOrderToo() {
		Http admin = new Http().login("Administrator", "");
		String root = folder(admin, "Desc", "");
		for (String name : new String[] {"a.txt?Amount=1", "b.txt?Amount=2", "c.txt"})
			assertEquals(200, admin.put("/public/file/" + root + "/" + name, "x".getBytes(), "text/plain").statusCode());
		// c has no Amount and still comes last in descending order, not first.
		assertEquals("b,a,c", names(admin, "SELECT filename FROM " + root + " ORDER BY Amount DESC"));
	}

	@Test
	void documentsWithAnEmptyValueComeLastAsThoseWithout() {
		Http admin = new Http().login("Administrator", "");
		String root = folder(admin, "EmptySort", "");
		for (String name : new String[] {"a.txt?Amount=2", "b.txt?Amount=", "c.txt?Amount=1", "d.txt"})
			assertEquals(200, admin.put("/public/file/" + root + "/" + name, "x".getBytes(), "text/plain").statusCode());
		// b's empty Amount sorts with d's missing one at the end, ordered among themselves by
		// filename: c(1), a(2), then b and d.
		assertEquals("c,a,b,d", names(admin, "SELECT filename FROM " + root + " ORDER BY Amount, filename"));
	}

	@Test
	void numberAndDateFieldsCompareAsTheirTypeAndLikeReadsUnderscoreAsOneCharacter() {
		Http admin = new Http().login("Administrator", "");
		String root = folder(admin, "Inv", "/Sub");
		// Pulls the numeric nodeId out of the JSON answer.
		String node = admin.get("/node/info/" + root).body().replaceAll(".*\"nodeId\":(\\d+).*", "$1");
		for (String[] f : new String[][] {{"InvSum", "DOUBLE"}, {"InvDue", "DATE"}})
			assertEquals(200, admin.post("/dao/create/MetaModelField", "{\"name\":\"" + f[0] + "\",\"indexType\":\"" + f[1] + "\",\"requestedNodeId\":\"" + node + "\"}").statusCode());
		LocalDate today = LocalDate.now();
		// The fourth column is how many days before today InvDue lies; e1 has empty InvSum and
		// Client and no InvDue at all; s1 lies in Sub.
		String[][] docs = {{"a1", "30", "ACME", "300"}, {"a2", "25.00", "ACME Corp", "100"}, {"g1", "7", "Globex", "400"}, {"e1", "", "", null},
				{"n1", "-5", "Ace Widgets", "250"}, {"Sub/s1", "250", "ACME", "10"}};
		for (String[] d : docs)
			assertEquals(200, admin.put("/public/file/" + root + "/" + d[0] + ".txt?InvSum=" + d[1] + "&Client=" + Http.enc(d[2])
					+ (d[3] == null ? "" : "&InvDue=" + today.minusDays(Long.parseLong(d[3]))), "x".getBytes(), "text/plain").statusCode());
		String from = "SELECT filename FROM " + root + "* WHERE ", by = " ORDER BY filename";
		// numbers, with = and IN as well (25 is 25.00); a document with no value matches !=; an empty value is no 0
		assertEquals("a2,g1", names(admin, from + "InvSum IN (25, 7)" + by));
		// e1, which has no usable value, matches != 25; s1 is found through the recursive source.
		assertEquals("a1,e1,g1,n1,s1", names(admin, from + "InvSum != 25" + by));
		// n1 (-5) is included, while e1's empty value is not taken as 0.
		assertEquals("a2,g1,n1", names(admin, from + "InvSum <= 25" + by));
		assertEquals("a1,a2,s1", names(admin, from + "InvSum >= 25.0" + by));
		assertEquals("a2,g1,n1", names(admin, from + "InvSum < 30" + by));
		// _ stands for exactly one character, so "ACME" matches and "ACME Corp" does not.
		assertEquals("a1,s1", names(admin, from + "Client LIKE 'ACM_'" + by));
		assertEquals("a1,a2", names(admin, from + "filename LIKE 'a_.txt'" + by));
		// dates: relative, today and unpadded
		assertEquals("a2,s1", names(admin, from + "InvDue > '-200d'" + by));
		assertEquals("a2,s1", names(admin, from + "InvDue BETWEEN '-200d' AND 'today'" + by));
		// a2, exactly 100 days back, is included, so <= includes the boundary.
		assertEquals("a1,a2,g1,n1", names(admin, from + "InvDue <= '-100d'" + by));
		// A date written without zero padding (y-M-d) is still read; 150 days back leaves a2 and
		// s1.
		assertEquals("a2,s1", names(admin, from + "InvDue >= '" + today.minusDays(150).format(DateTimeFormatter.ofPattern("y-M-d")) + "'" + by));
	}

	@Test
	void anEmailIsFoundByTheWordsOfItsEncodedText() {
		Http admin = new Http().login("Administrator", "");
		String root = folder(admin, "Eml", "");
		// The body is quoted-printable UTF-8, so the body word in the second search is found only
		// if the text is decoded before indexing.
		String eml = "From: a@example.com\r\nSubject: Hallo\r\nContent-Type: text/plain; charset=UTF-8\r\n"
				+ "Content-Transfer-Encoding: quoted-printable\r\n\r\nGr=C3=BC=C3=9Fe aus M=C3=BCnchen\r\n";
		assertEquals(200, admin.put("/public/file/" + root + "/m.eml", eml.getBytes(StandardCharsets.UTF_8), "message/rfc822").statusCode());
		String q = "/document/pql?query=" + Http.enc("SELECT filename FROM " + root + " WHERE text = ");
		// once the indexer has caught up with the message
		RunningServer.poll(() -> admin.get(q + Http.enc("'Hallo'")).body().contains("\"m.eml\""));
		// The check is on the raw body because names only reads .txt filenames.
		assertTrue(admin.get(q + Http.enc("'M\u00fcnchen'")).body().contains("\"m.eml\""));
	}

	@Test
	void anEmptyValueIsNoDateInASearch() {
		Http admin = new Http().login("Administrator", "");
		String root = folder(admin, "EmptyDue", "");
		for (String name : new String[] {"a.txt?Due=2023-12-31", "b.txt?Due="})
			assertEquals(200, admin.put("/public/file/" + root + "/" + name, "x".getBytes(), "text/plain").statusCode());
		// as in a filter (anEmptyValueIsNoDateAndNoNumberInAFilter): a document whose Due was left empty is before nothing
		assertEquals("a", names(admin, "SELECT filename FROM " + root + " WHERE Due BEFORE '2024-01-01'"));
	}

	@Test
	void anExportOfAllColumnsHoldsTheColumnsTheSearchShows() {
		Http admin = new Http().login("Administrator", "");
		String root = folder(admin, "Exp", "");
		assertEquals(200, admin.put("/public/file/" + root + "/a.txt", "x".getBytes(), "text/plain").statusCode());
		// A csv request answers with JSON holding the URL of the export, which is then fetched.
		String url = admin.get("/document/pql?format=csv&query=" + Http.enc("SELECT * FROM " + root)).body().replaceAll(".*\"url\":\"([^\"]+)\".*", "$1");
		String csv = admin.get(url).body();
		// A fresh document has empty title and subject and the status Filed.
		assertTrue(csv.startsWith("\"filename\",\"title\",\"subject\",\"status\"") && csv.contains("\"a.txt\",\"\",\"\",\"Filed\""), csv);
	}

	@Test
	void aDocumentIsFoundByTheTextOfThePdfMadeForIt() {
		Http admin = new Http().login("Administrator", "");
		String root = folder(admin, "PdfText", "");
		String node = admin.get("/node/info/" + root).body().replaceAll(".*\"nodeId\":(\\d+).*", "$1");
		// Applies the generatePdf rule to the folder asynchronously; the poll waits until the rule
		// manager reports it applied, so the upload below triggers it.
		assertEquals(200, admin.post("/dao/create/RuleApplication", "{\"rule\":\"generatePdf\",\"node\":\"" + node + "\",\"async\":\"true\",\"properties\":\"{}\"}").statusCode());
		RunningServer.poll(() -> Kernel.get(RuleManager.class).getAppliedRules(root).contains("generatePdf"));
		// an .rtf has no text of its own for the index; the PDF that generatePdf makes of it after the create has
		String doc = admin.put("/public/file/" + root + "/q.rtf", "{\\rtf1\\ansi The quokka smiles.\\par}".getBytes(), "application/rtf").body();
		// Waits until the generated PDF rendition can be read.
		RunningServer.poll(() -> new String(admin.bytes("/public/file/" + doc + "/q.pdf?path=pdf").body()).startsWith("%PDF"));
		String q = "/document/pql?query=" + Http.enc("SELECT filename FROM " + root + " WHERE text = 'quokka'");
		RunningServer.poll(() -> admin.get(q).body().contains("\"q.rtf\""));
	}

	/** A new top-level folder named by the prefix and a number (with the given sub-path made under it), where the administrator holds Full Control. */
	static String folder(Http admin, String prefix, String sub) {
		// The nanoTime suffix keeps each test's folder apart, so its searches see only the
		// documents it uploaded.
		String root = prefix + System.nanoTime();
		// An empty body under /public/node creates the folder and the given sub-path.
		admin.put("/public/node/" + root + sub, new byte[0], "text/plain");
		DocumentJobsTest.grant("Administrator", root, "Full Control");
		return root;
	}

	@Test
	void documentsWaitingForTheIndexAtAStopAreFoundAfterTheNextStart() throws Exception {
		// a start of its own on a database of its own, stopped (SIGTERM) right after the puts and started again on the same index
		File dir = new File(System.getProperty("build.dir", "target"), "starts/index");
		// Clears the index directory so the first start begins with an empty index.
		org.apache.commons.io.FileUtils.deleteDirectory(dir);
		int port = RunningServer.freePort();
		String base = "http://127.0.0.1:" + port;
		Process p = null;
		try {
			// The first pass (reseed) creates 40 documents and kills the server; the second starts
			// on the same database and index and expects all 40 to be found.
			for (boolean reseed : new boolean[] { true, false }) {
				p = RunningServer.startAnother(dir, System.getProperty("db.database") + "_ix", reseed, port);
				Http h = new Http();
				RunningServer.loginTo(h, base);
				if (!reseed) {
					// Leaves the loop after the check, so the second process is stopped only in
					// finally.
					assertEquals(40, names(h, base, "SELECT filename FROM System/Ix WHERE text = 'wombat'").split(",").length);
					break;
				}
				assertEquals(204, h.put(base + "/public/node/System/Ix", new byte[0], "text/plain").statusCode());
				// The puts run in parallel, so many documents are likely still waiting for the
				// indexer when the process is killed.
				IntStream.range(0, 40).parallel().forEach(i -> assertEquals(200, h.put(base + "/public/file/System/Ix/w" + i + ".txt",
						("wombat " + i).getBytes(), "text/plain").statusCode()));
				p.destroy();
				// destroy sends SIGTERM, and 143 is 128 + 15, the exit status for a process ended
				// by that signal.
				assertEquals(143, p.waitFor());
			}
		} finally {
			// Stops whichever process is still running, including one left behind by a failed
			// assertion.
			if (p != null)
				p.destroy();
		}
	}

	/** names(http, pql) once the indexer has caught up (not empty), waiting up to 10 s. */
	static String indexed(Http http, String pql) throws InterruptedException {
		String found = "";
		// Up to 100 tries, 100 ms apart; the sleep runs after each try, including the one that
		// found something, and "" is returned if nothing appears in time.
		for (int i = 0; i < 100 && found.isEmpty(); i++, Thread.sleep(100))
			found = names(http, pql);
		return found;
	}

	static String names(Http http, String pql) {
		return names(http, "", pql);
	}

	static String names(Http http, String base, String pql) {
		// Asks the server at base; base is empty when talking to the shared server.
		String body = http.get(base + "/document/pql?query=" + Http.enc(pql)).body();
		// Fails with the body as the message when the answer is not a JSON object.
		assertTrue(body.startsWith("{"), body);
		// Collects each result row that starts with a ".txt" name, without the extension, in the
		// order the server returned them; rows with other names are skipped.
		return Pattern.compile("\\[\"([^\"]+)\\.txt\"").matcher(body).results().map(m -> m.group(1)).collect(Collectors.joining(","));
	}
}
