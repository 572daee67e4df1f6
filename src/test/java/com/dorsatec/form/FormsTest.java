/*
 * Exercises JS forms end to end against a running server. A one-time setup stores a JS template
 * and a Groovy script under System/forms, then creates the form F<U> from them with its own auto
 * number and folder. Every test reuses that form, its folder or its files. Each test drives the
 * HTTP endpoints anonymously or as Administrator and checks the outcome both over HTTP and
 * directly through SiteTest.sys, which runs a lambda in a site session and returns its value.
 * Names built from the run suffix U keep this run's forms, documents and numbers apart from any
 * left in the database by earlier runs.
 */
package com.dorsatec.form;

import static org.junit.jupiter.api.Assertions.*;

import com.dorsatec.Http;
import com.dorsatec.RunningServer;
import com.dorsatec.data.AutoNumber;
import com.dorsatec.data.Form;
import com.dorsatec.data.FormType;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** JS forms: public submission and scripts, the viewer's form source, and a form script saving the data. */
class FormsTest {
	/**
	 * A base-36 rendering of the nanosecond clock, so each run gets fresh names; every form,
	 * prefix and folder below is built from it.
	 */
	static final String U = "f" + Long.toString(System.nanoTime(), 36);
	/**
	 * The template's whole text: the viewer endpoints are compared to it exactly, so editing it
	 * changes those expectations too.
	 */
	static final String JS = "Ext.define('F" + U + "', {});";
	/**
	 * Set once by start and read by the tests that address the setup form by id rather than by
	 * name.
	 */
	static int formId;

	@BeforeAll
	static void start() {
		// The server must be up before SiteTest.put and sys can reach the site.
		RunningServer.start();
		SiteTest.put("System/forms", "F" + U + ".js", JS);
		// hello greets with the posted name field and title returns the document's title metadata;
		// the tests call both through the execute endpoints.
		SiteTest.put("System/forms", "F" + U + ".groovy", "def hello() { 'hi ' + input.getString('name') }\ndef title() { form.metadata().get('title') }");
		formId = SiteTest.sys(s -> {
			DbManager db = Kernel.get(DbManager.class);
			Form form = new Form();
			form.setName("F" + U);
			form.setFormType(FormType.JS);
			AutoNumber number = new AutoNumber();
			number.setPrefix("N" + U + "-");
			// With padding 3, the first number is rendered as N<U>-001, as asserted in the public
			// submission test.
			number.setPadding(3);
			// The auto number is persisted through its own DAO first, so the form refers to a
			// stored row.
			form.setAutoNumber(db.getDao(AutoNumber.class).create(number));
			form.setNode(s.createOrGetNode("System/FD" + U).getNode());
			// findFirst().get() throws if the put above did not store the file, so a broken setup
			// fails here rather than in a test.
			form.setTemplate(s.getNode("System/forms").getDocuments().stream().filter(d -> d.getFilename().equals("F" + U + ".js")).findFirst().get().getDoc());
			form.setScript(s.getNode("System/forms").getDocuments().stream().filter(d -> d.getFilename().equals("F" + U + ".groovy")).findFirst().get().getDoc());
			return db.getDao(Form.class).create(form).getFormId();
		});
	}

	@Test
	void publicFormIsSubmittedAndItsScriptRuns() {
		Http anonymous = new Http();
		HttpResponse<String> r = anonymous.post("/jsPublic/create/F" + U, "{\"title\":\"T1 " + U + "\"}");
		assertEquals(200, r.statusCode(), r.body());
		// Takes the digits after "docId":. If the key is absent, replaceAll leaves the body
		// unchanged and parseLong throws, failing the test.
		long docId = Long.parseLong(r.body().replaceAll(".*\"docId\":(\\d+).*", "$1"));
		assertEquals("System/FD" + U, SiteTest.sys(s -> s.getDocument(docId).getNode().getFullPath()));
		assertEquals("N" + U + "-001", SiteTest.sys(s -> s.getDocument(docId).metadata().get("formNo")), "the first number");
		String json = SiteTest.sys(s -> s.getDocument(docId).content().readString());
		// The document id is stored as a quoted string and the form id as a bare number, so the
		// two checks differ in quoting.
		assertTrue(json.contains("\"aedms_doc_id\":\"" + docId + "\"") && json.contains("\"aedms_form_id\":" + formId), json);
		assertEquals(FormType.JS, SiteTest.sys(s -> s.getDocument(docId).getDoc().getForm().getFormType()));
		// hello reads name from the posted JSON: {"name":"x"} gives "hi x".
		assertEquals("hi x", anonymous.post("/jsPublic/execute/hello/F" + U, "{\"name\":\"x\"}").body());
		// A function the script does not define answers 204 with no body.
		assertEquals(204, anonymous.post("/jsPublic/execute/none/F" + U, "{}").statusCode());
		assertNotEquals(200, anonymous.post("/jsPublic/create/Nope" + U, "{}").statusCode());
		// the viewer's pieces
		assertEquals(JS, anonymous.get("/jsForm/form/" + docId).body());
		// staticForm is keyed by form id rather than by document id, yet serves the same template.
		assertEquals(JS, anonymous.get("/jsForm/staticForm/" + formId).body());
		// the pages, wired to what they read and save through
		String edit = anonymous.get("/jsForm/edit/" + docId).body(), view = anonymous.get("/jsForm/preview/" + docId).body();
		// The edit and preview pages must embed the endpoint paths they call, so renaming a route
		// breaks this check.
		assertTrue(edit.contains("'/jsForm/form/'") && edit.contains("'/js/execute/save/' + docId + '?save=true'") && view.contains("'/document/file/'"), edit);
		for (String p : new String[] {"/jsForm/static/", "/jsForm/static/v2/"})
			assertTrue(anonymous.get(p + formId).body().contains("'/jsPublic/create/' + formId"));
		// the form script saves the data, updates the indexes and audits the edit
		Http admin = new Http().login("Administrator", "");
		// save=true stores the posted JSON before the script runs, so title already reads the new
		// T2 value from the metadata.
		r = admin.post("/js/execute/title/" + docId + "?save=true", "{\"title\":\"T2 " + U + "\",\"x\":1}");
		assertEquals("T2 " + U, r.body());
		assertTrue(SiteTest.sys(s -> s.getDocument(docId).content().readString()).contains("\"x\":1"));
		assertTrue(admin.get("/document/file/" + docId + "/form.json").body().contains("\"x\":1"));
		// Exactly one EDITED audit row shows the save was audited once.
		assertEquals(1, ((Number) Kernel.get(DbManager.class).querySql("SELECT COUNT(*) AS n FROM document_audit WHERE docId = ? AND auditTypeId = 'EDITED'", docId)
				.get(0).get("n")).intValue());
		Kernel.get(DbManager.class).commitTx();
		// Without save=true the stored title is still T2, so the earlier save persisted.
		assertEquals("T2 " + U, admin.get("/js/execute/title/" + docId).body());
	}

	@Test
	void aSecondFormOfATakenNameIsRefused() {
		Http admin = new Http().login("Administrator", "");
		// forms are reached by name (/eform/create, /jsPublic/create, a document archive's form): a second F<U> would be reached by none
		assertNotEquals(200, admin.post("/dao/create/Form", "{\"name\":\"F" + U + "\",\"formType\":\"FDF\",\"node\":\"System/FD" + U + "\"}").statusCode());
		assertEquals(1, ((Number) Kernel.get(DbManager.class).querySql("SELECT COUNT(*) AS n FROM form WHERE name = ?", "F" + U).get(0).get("n")).intValue());
		Kernel.get(DbManager.class).commitTx();
	}

	@Test
	void aFormItsDocumentsUseStaysWhileTheyDo() {
		Http admin = new Http().login("Administrator", "");
		String number = admin.post("/dao/create/AutoNumber", "{\"prefix\":\"K" + U + "-\"}").body().replaceAll(".*\"autoNumberId\":(\\d+).*", "$1");
		String form = admin.post("/dao/create/Form", "{\"name\":\"K" + U + "\",\"formType\":\"JS\",\"node\":\"System/FD" + U + "\",\"template\":\"System/forms/F" + U
				+ ".js\",\"autoNumber\":\"" + number + "\"}").body().replaceAll(".*\"formId\":(\\d+).*", "$1");
		String doc = new Http().post("/jsPublic/create/K" + U, "{}").body().replaceAll(".*\"docId\":(\\d+).*", "$1");
		// The removal is posted while a document still uses the form; its response is not checked,
		// only that the document keeps its form.
		admin.post("/dao/remove/Form/" + form, "");
		// the document reads its form: the form stays
		assertEquals(200, admin.get("/document/details/" + doc).statusCode());
		assertEquals(FormType.JS, SiteTest.sys(s -> s.getDocument(Long.parseLong(doc)).getDoc().getForm().getFormType()));
	}

	@Test
	void aFormWithoutAFolderIsFiledInTheFolderGiven() {
		Http admin = new Http().login("Administrator", "");
		String number = admin.post("/dao/create/AutoNumber", "{\"prefix\":\"W" + U + "-\"}").body().replaceAll(".*\"autoNumberId\":(\\d+).*", "$1");
		// No node is given, so each create below must name its folder in the query.
		admin.post("/dao/create/Form", "{\"name\":\"W" + U + "\",\"formType\":\"JS\",\"template\":\"System/forms/F" + U + ".js\",\"autoNumber\":\"" + number + "\"}");
		HttpResponse<String> r = new Http().post("/jsPublic/create/W" + U + "?node=System/FD" + U, "{}");
		assertEquals(200, r.statusCode(), r.body());
		// The eform route answers with a 307 redirect when it is given a folder for a form that
		// has none.
		assertEquals(307, admin.get("/eform/create/W" + U + "?node=System/FD" + U).statusCode());
	}

	@Test
	void aFormImportedAgainRunsItsNewScript() {
		SiteTest.put("System/forms", "G" + U + ".groovy", "def bye() { 'bye' }");
		Http admin = new Http().login("Administrator", "");
		for (String script : new String[] { "F", "G" }) {
			// Each pass imports the form R<U> under the same name, first with F's script and then
			// with G's.
			String yml = "--- !<Form>\nname: R" + U + "\nformType: JS\nnode: System/FD" + U + "\nscript: System/forms/" + script + U + ".groovy\n";
			assertEquals(200, admin.send(java.net.http.HttpRequest.newBuilder(Http.uri("/dao/import/yml")).header("Content-Type", "application/x-yaml")
					.POST(java.net.http.HttpRequest.BodyPublishers.ofString(yml))).statusCode());
		}
		// Only G's script defines bye, so "bye" shows that the second import replaced the script.
		assertEquals("bye", new Http().post("/jsPublic/execute/bye/R" + U, "{}").body());
	}

	@Test
	void aFormsPdfIsMadeFromDataHoldingAListOfPlainValues() throws Exception {
		byte[] image = SignatureTest.pdf(); // a PDF with a text field "title"
		SiteTest.sys(s -> s.createDocument("System/forms", "P" + U + ".pdf", new ByteArrayInputStream(image)));
		Http admin = new Http().login("Administrator", "");
		String number = admin.post("/dao/create/AutoNumber", "{\"prefix\":\"P" + U + "-\"}").body().replaceAll(".*\"autoNumberId\":(\\d+).*", "$1");
		admin.post("/dao/create/Form", "{\"name\":\"P" + U + "\",\"formType\":\"JS\",\"node\":\"System/FD" + U + "\",\"template\":\"System/forms/F" + U
				+ ".js\",\"image\":\"System/forms/P" + U + ".pdf\",\"autoNumber\":\"" + number + "\"}");
		// tags is a list of plain strings; the PDF must still be produced with title filled in.
		String doc = new Http().post("/jsPublic/create/P" + U, "{\"title\":\"Hello\",\"tags\":[\"a\",\"b\"]}").body().replaceAll(".*\"docId\":(\\d+).*", "$1");
		HttpResponse<byte[]> pdf = admin.bytes("/form/preview/" + doc + "/file.pdf");
		assertEquals(200, pdf.statusCode(), new String(pdf.body()));
		// The AcroForm field title carries the submitted value "Hello".
		assertEquals("Hello", PDDocument.load(pdf.body()).getDocumentCatalog().getAcroForm().getField("title").getValueAsString());
	}
}
