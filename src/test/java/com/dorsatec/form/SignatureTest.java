/*
 * Integration tests that drive a running server over HTTP through the e-signature and PDF e-form
 * endpoints. Each test builds a small PDF in memory, creates or uploads a document, posts field
 * designs as hand-built JSON, and then sends, signs, fills or dumps it. Results are checked
 * through document metadata read with SiteTest.sys, mail caught by EmailNotifierTest, text pulled
 * out with PDFBox, and a direct SQL read of the audit table. All tests share the Administrator
 * session made once before them, and names, folders and addresses carry the per-run suffix U.
 */
package com.dorsatec.form;

import static org.junit.jupiter.api.Assertions.*;

import com.dorsatec.Http;
import com.dorsatec.RunningServer;
import com.dorsatec.data.AutoNumber;
import com.dorsatec.data.Form;
import com.dorsatec.data.FormType;
import com.dorsatec.data.document.DocumentVisibility;
import com.dorsatec.data.party.Group;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.PermissionContext;
import com.dorsatec.data.security.PermissionMapping;
import com.dorsatec.data.security.Role;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.notification.EmailNotifierTest;
import com.dorsatec.security.TokenService;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.mail.internet.MimeMessage;

import org.apache.commons.codec.binary.Hex;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** E-signature (API upload, design, send, sign, callback, audit trail, signature images, digital signing, dump) and PDF e-forms. */
class SignatureTest {
	/**
	 * Prefix "s" plus the nanosecond clock in base 36, so each run gets its own suffix. It is
	 * appended to folders, file names, signer names and mail addresses, which keeps runs against
	 * the same database, and the tests within one run, from finding each other's data.
	 */
	static final String U = "s" + Long.toString(System.nanoTime(), 36);
	/** a 2x2 PNG */
	static final String IMG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGMQUDAAIgYIBQAKDgGBVjPu8wAAAABJRU5ErkJggg==";
	/**
	 * Logged in once by start() and reused by every test. Tests that need another identity, such
	 * as a signer or an anonymous caller, make a fresh Http instead.
	 */
	static Http admin;

	@BeforeAll
	static void start() {
		// The server has to be up before the login below can reach it.
		RunningServer.start();
		admin = new Http().login("Administrator", "");
	}

	/** A one-page PDF with a text field "title" and a signature field "sig". */
	static byte[] pdf() throws Exception {
		// The writer streams into this buffer, and the bytes are complete only after d.close().
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document d = new Document();
		PdfWriter w = PdfWriter.getInstance(d, out);
		d.open();
		d.add(new Paragraph("Contract " + U));
		// The field spans (100,700) to (300,720) on page 1. Designed fields reach it by putting
		// "title" in fieldName.
		w.addAnnotation(new TextField(w, new Rectangle(100, 700, 300, 720), "title").getTextField());
		// The signature field is reported back by /signature/fields under its name "sig" with
		// source "acrofield", beside the designed fields.
		PdfFormField sig = PdfFormField.createSignature(w);
		sig.setWidget(new Rectangle(100, 600, 300, 650), null);
		sig.setFieldName("sig");
		w.addAnnotation(sig);
		d.close();
		return out.toByteArray();
	}

	/** A field as the designer posts it, for the signer name, at y on page 1. */
	static String field(String id, String type, String name, int y, String more) {
		// Builds one JSON member ("id":{...}), not a whole object, so callers wrap members in
		// braces and join them with commas. The extra text in more must be empty or start with a
		// comma. Callers add properties by replacing "}" with ",...}", which hits exactly one
		// place only while more holds no braces. For example,
		// field("a","signature","Anybody",400,"") ends in "\"page\":1}".
		return "\"" + id + "\":{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"name\":\"" + name + "\",\"required\":\"true\",\"pointX\":100,\"pointY\":" + y
				+ ",\"pointWidth\":150,\"pointHeight\":40,\"page\":1" + more + "}";
	}

	static HttpResponse<String> postPdf(Http h, String path) throws Exception {
		// Each call builds a fresh copy of the PDF and posts the raw bytes as the request body.
		return h.send(HttpRequest.newBuilder(Http.uri(path)).header("Content-Type", "application/pdf").POST(HttpRequest.BodyPublishers.ofByteArray(pdf())));
	}


	@Test
	void uploadDesignSendSignCallbackAndVerify() throws Exception {
		// The listener's handler runs on the HTTP server's own thread while the test reads the
		// list, so the list must be thread-safe.
		List<String> calls = new CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free port. The real port is read back into the callback
		// URL below.
		HttpServer listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		listener.createContext("/cb", x -> {
			// Records the method, the query and the first four body bytes. The expected record is
			// built in the same shape further down.
			calls.add(x.getRequestMethod() + " " + x.getRequestURI().getQuery() + " " + new String(x.getRequestBody().readAllBytes(), 0, 4));
			// A length of -1 sends the 200 status with no response body.
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		listener.start();
		// The upload path must end in this key, so "/signature/upload/bad" is refused.
		EmailNotifierTest.prop("signature.api.key", "k" + U);
		EmailNotifierTest.prop("signature.upload.node", "Sig" + U);
		// The folder named by signature.upload.node must exist before uploads can land in it.
		SiteTest.sys(s -> s.createOrGetNode("Sig" + U));
		SiteTest.sys(s -> { // the API's share users may upload to and sign in the folder
			DbManager db = Kernel.get(DbManager.class);
			PermissionMapping m = new PermissionMapping();
			m.setContext(PermissionContext.ALL);
			m.setVisibility(new DocumentVisibility(0));
			m.setRole(db.resolve(Role.class, "Full Control"));
			m.setParty(db.resolve(Group.class, "Everyone"));
			return s.getNode("Sig" + U).addPermission(m);
		});
		try {
			// The signer's name is URL-encoded because it contains a space. The callback points at
			// the local listener started above.
			String signer = "Signer " + U, q = "?user=" + Http.enc(signer) + "&email=" + U + "@x.test&filename=c" + U + ".pdf&callback=http://127.0.0.1:"
					+ listener.getAddress().getPort() + "/cb";
			assertNotEquals(200, postPdf(new Http(), "/signature/upload/bad" + q).statusCode());
			HttpResponse<String> r = postPdf(new Http(), "/signature/upload/k" + U + q);
			assertEquals(200, r.statusCode(), r.body());
			// Pulls docId out of the JSON reply with a regex; parseLong fails the test if the
			// reply has no docId.
			long doc = Long.parseLong(r.body().replaceAll(".*\"docId\":(\\d+).*", "$1"));
			assertTrue(r.body().contains("/token/") && r.body().contains("?" + doc + "&design=true"), r.body());
			assertEquals("design", SiteTest.sys(s -> s.getDocument(doc).metadata().get("signature_status")));
			// designed by the sender: the signer's title and signature, then the Administrator's signature
			String f1 = field("f1", "text", signer, 500, ",\"fieldName\":\"title\""), f2 = field("f2", "signature", signer, 400, ",\"email\":\"" + U + "@x.test\"");
			// f1 gets a custom value of "1+1", which the fields listing later returns escaped as
			// custom[\"f1\"]=1+1. f3, for the Administrator, carries no email.
			String fields = "{" + f1.replace("}", ",\"custom\":\"1+1\"}") + "," + f2 + "," + field("f3", "signature", "Administrator", 300, "") + "}";
			assertEquals(204, admin.post("/signature/design/" + doc, fields).statusCode());
			String all = admin.get("/signature/fields/" + doc).body();
			// The listing merges the PDF's own signature field with the three designed fields.
			assertTrue(all.contains("\"sig\":{") && all.contains("\"source\":\"acrofield\"") && all.contains("custom[\\\"f1\\\"]=1+1") && all.contains("\"f3\":{"), all);
			r = admin.post("/signature/send/" + doc, fields);
			assertTrue(r.body().contains("\"status\":\"pending\""), r.body());
			MimeMessage mail = EmailNotifierTest.received(U + "@x.test");
			assertEquals("Please sign c" + U + ".pdf", mail.getSubject());
			assertTrue(admin.get("/signature/queue?maxDate=null").body().contains("\"docId\":" + doc));
			// the signer follows the mailed link
			Http h = new Http();
			// Cuts the /token/ path out of the mail's href. It then drops quoted-printable soft
			// line breaks ("=\r\n") and turns "=3D" back into "=". Following the link logs h in
			// and answers with a redirect.
			r = h.get(GreenMailUtil.getBody(mail).replaceAll("(?s).*href=\"http://[^/]+(/token/[^\"]+)\".*", "$1").replace("=\r\n", "").replace("=3D", "="));
			// Appending "?"+doc to both sides reduces this to checking that the redirect's path is
			// /web/eSign.
			assertEquals("/web/eSign?" + doc, URI.create(r.headers().firstValue("Location").orElse("")).getRawPath() + "?" + doc);
			assertTrue(h.get("/signature/info/" + doc).body().contains("\"pages\":1"));
			// Only the first four bytes are compared: 0x89 followed by "PNG", the start of every
			// PNG file.
			assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, java.util.Arrays.copyOf(h.bytes("/signature/image/" + doc + "/p.png?page=1&dpi=50").body(), 4));
			r = h.post("/signature/prefill/" + doc, "{" + f1.replace("}", ",\"value\":\"T\"}") + "}");
			// The prefill reply is a URL; its path downloads the filled PDF.
			assertEquals("%PDF", new String(h.bytes(URI.create(r.body()).getRawPath()).body(), 0, 4), r.body());
			String sign = f2.replace("}", ",\"img\":\"" + IMG + "\"}");
			// An empty value for the required title makes the signing fail, and nothing is saved.
			r = h.post("/signature/sign/" + doc, "{" + f1.replace("}", ",\"value\":\"\"}") + "," + sign + "}");
			assertTrue(r.body().contains("title is required"), r.body());
			r = h.post("/signature/sign/" + doc, "{" + f1.replace("}", ",\"value\":\"T " + U + "\"}") + "," + sign + "}");
			assertEquals(200, r.statusCode(), r.body());
			assertEquals("signed", SiteTest.sys(s -> s.getDocument(doc).metadata().get("signature_status")));
			// After signing, the field listing records the address the signer came from.
			assertTrue(h.get("/signature/fields/" + doc).body().contains("\"ip\":\"127.0.0.1\""), "the signer's address is kept");
			// No callback fires yet, because f3 is still unsigned.
			assertTrue(calls.isEmpty());
			// the Administrator signs last, with a token as the mailed link would give
			String token = SiteTest.sys(s -> Kernel.get(TokenService.class).encodeToken(Kernel.get(DbManager.class).resolve(User.class, "Administrator"), Map.of()));
			r = admin.post("/signature/sign/" + doc + "?token=" + token, "{" + field("f3", "signature", "Administrator", 300, ",\"img\":\"" + IMG + "\"") + "}");
			assertEquals(200, r.statusCode(), r.body());
			String tx = SiteTest.sys(s -> s.getDocument(doc).metadata().get("txId"));
			assertEquals("complete", SiteTest.sys(s -> s.getDocument(doc).metadata().get("signature_status")));
			String trail = new PDFTextStripper().getText(PDDocument.load(admin.bytes("/document/file/" + doc + "/c.pdf").body()));
			// Splitting on the phrase gives one more piece than there are occurrences: one
			// occurrence yields 2 pieces, and 2 - 1 = 1.
			assertEquals(1, trail.split("Administrator Signed").length - 1, trail); // the audit page lists the last signing once
			// The callback is made asynchronously after completion, so the test waits for it.
			assertTrue(SiteTest.poll(() -> !calls.isEmpty()));
			// The same method, query and "%PDF" shape the listener's handler records.
			assertEquals("POST signature_status=complete&txId=" + tx + " %PDF", calls.get(0));
			HttpResponse<byte[]> v = new Http().bytes("/verify/" + tx);
			assertEquals("application/pdf", v.headers().firstValue("Content-Type").orElse(""));
			assertEquals("%PDF", new String(v.body(), 0, 4));
			// An unknown transaction id answers with a page, not an error status.
			assertTrue(new Http().get("/verify/nope" + U).body().contains("Invalid Transaction"));
			// the uploader, through the link the upload gives, sends to a signer not yet known
			r = postPdf(new Http(), "/signature/upload/k" + U + "?user=Up&email=up" + U + "@x.test&filename=d" + U + ".pdf");
			Http up = new Http();
			// The GET on the token link authenticates the up session. No (?s) flag is needed
			// because the JSON reply holds no line breaks.
			up.get(r.body().replaceAll(".*(/token/[^\"]+)\".*", "$1"));
			r = up.post("/signature/send/" + r.body().replaceAll(".*\"docId\":(\\d+).*", "$1"), "{" + field("g", "signature", "New", 400, ",\"email\":\"n" + U + "@x.test\"") + "}");
			assertTrue(r.body().contains("\"status\":\"pending\""), r.statusCode() + " " + r.body());
		} finally {
			// Runs even when an assertion fails, so the listener and both properties never leak
			// into other tests.
			listener.stop(0);
			EmailNotifierTest.prop("signature.api.key", null);
			EmailNotifierTest.prop("signature.upload.node", null);
		}
	}

	@Test
	void signersByEmailWithOnlyTheSignRoleSeeAndSign() throws Exception {
		byte[] bytes = pdf();
		long doc = SiteTest.sys(s -> s.createDocument("System/SR" + U, "n" + U + ".pdf", new ByteArrayInputStream(bytes)).getDocId());
		String p = field("p", "signature", "Pat " + U, 400, ",\"email\":\"p" + U + "@x.test\""), q = field("q", "signature", "Quinn " + U, 300, ",\"email\":\"q" + U + "@x.test\"");
		assertTrue(admin.post("/signature/send/" + doc, "{" + p + "," + q + "}").body().contains("\"status\":\"pending\""));
		for (String f : new String[] { p, q }) { // each from the mailed link, with no right but the SIGN role
			Http h = new Http();
			// Characters 1 to 2 of a field string are its id, because the string starts with a
			// quote. This works only for one-letter ids such as p and q.
			String id = f.substring(1, 2);
			// Each signer's link comes from their own mailbox, p+U or q+U, so each session holds
			// only that signer's token.
			h.get(GreenMailUtil.getBody(EmailNotifierTest.received(id + U + "@x.test")).replaceAll("(?s).*href=\"http://[^/]+(/token/[^\"]+)\".*", "$1").replace("=\r\n", "").replace("=3D", "="));
			assertTrue(h.get("/signature/info/" + doc).body().contains("\"pages\":1"));
			assertEquals(200, h.bytes("/signature/image/" + doc + "/p.png?dpi=50").statusCode());
			assertTrue(h.get("/signature/fields/" + doc).body().contains("\"" + id + "\":{"));
			// The field is posted with no img, so the signing is refused as missing a required
			// value.
			assertTrue(h.post("/signature/sign/" + doc, "{" + f + "}").body().contains("is required"));
			HttpResponse<String> r = h.post("/signature/sign/" + doc, "{" + f.replace("}", ",\"img\":\"" + IMG + "\"}") + "}");
			assertEquals(200, r.statusCode(), r.body());
		}
		assertEquals("complete", SiteTest.sys(s -> s.getDocument(doc).metadata().get("signature_status")));
		// The signers are stored as names joined by ", ", in the order they signed.
		assertEquals("Pat " + U + ", Quinn " + U, SiteTest.sys(s -> s.getDocument(doc).metadata().get("signers")));
		String trail = new PDFTextStripper().getText(PDDocument.load(admin.bytes("/document/file/" + doc + "/n.pdf").body()));
		assertTrue(trail.contains("Pat " + U + " Signed"), trail); // the last signer's audit page lists the first signing
	}

	@Test
	void aFieldFilledFromJsonIsKeptAsFilled() throws Exception {
		byte[] bytes = pdf();
		long doc = SiteTest.sys(s -> s.createDocument("System/FF" + U, "f" + U + ".pdf", new ByteArrayInputStream(bytes)).getDocId());
		String f1 = field("f1", "text", "Anybody", 500, ",\"fieldName\":\"title\"");
		assertEquals(204, admin.post("/signature/design/" + doc, "{" + f1 + "}").statusCode());
		// With fill=true the posted value is stored as form data, which /eform/data reads back.
		assertEquals(200, admin.post("/signature/sign/" + doc + "?fill=true", "{" + f1.replace("}", ",\"value\":\"Filled\"}") + "}").statusCode());
		// read back as saved, and so locked for the signer, not drawn a second time
		assertTrue(admin.get("/eform/data/" + doc).body().contains("\"title\":\"Filled\""));
	}

	@Test
	void aGridPostedAsJsonArraysKeepsItsCells() throws Exception {
		byte[] bytes = pdf();
		long doc = SiteTest.sys(s -> s.createDocument("System/GR" + U, "g" + U + ".pdf", new ByteArrayInputStream(bytes)).getDocId());
		String cols = ",\"fieldName\":\"items\",\"columns\":[{\"text\":\"Item\"},{\"text\":\"Qty\"}]";
		assertEquals(204, admin.post("/signature/design/" + doc, "{" + field("g", "grid", "Anybody", 300, cols) + "}").statusCode());
		// A grid value is a JSON array of rows, each row an array of cells in column order.
		assertEquals(200, admin.post("/signature/sign/" + doc + "?fill=true", "{" + field("g", "grid", "Anybody", 300, cols + ",\"value\":[[\"Apple, red\",\"2\"]]") + "}").statusCode());
		String pdf = new PDFTextStripper().getText(PDDocument.load(admin.bytes("/document/file/" + doc + "/g.pdf").body()));
		// The extracted text has the two cells separated by a space. "Apple, red" staying whole
		// shows the comma did not split the cell.
		assertTrue(pdf.contains("Apple, red 2"), pdf); // a cell holding a comma stays one cell
	}

	@Test
	void aRequiredRadioGroupIsSignedWithOneOptionPicked() throws Exception {
		byte[] bytes = pdf();
		long doc = SiteTest.sys(s -> s.createDocument("System/RD" + U, "r" + U + ".pdf", new ByteArrayInputStream(bytes)).getDocId());
		// r8 and r9 share the field name color and differ only by label, so together they form one
		// radio group.
		String radio = ",\"fieldName\":\"color\",\"label\":", a = field("a", "signature", "Anybody", 400, ""), r8 = field("r8", "radio", "Anybody", 500, radio + "\"Red\""),
				r9 = field("r9", "radio", "Anybody", 450, radio + "\"Blue\"");
		assertEquals(204, admin.post("/signature/design/" + doc, "{" + a + "," + r8 + "," + r9 + "}").statusCode());
		String token = SiteTest.sys(s -> Kernel.get(TokenService.class).encodeToken(Kernel.get(DbManager.class).resolve(User.class, "Administrator"), Map.of()));
		// the option not picked comes empty; the signature, with no field name, is saved beside the picked one
		HttpResponse<String> r = admin.post("/signature/sign/" + doc + "?token=" + token,
				"{" + a.replace("}", ",\"img\":\"" + IMG + "\"}") + "," + r8.replace("}", ",\"value\":\"\"}") + "," + r9.replace("}", ",\"value\":\"Blue\"}") + "}");
		assertEquals(200, r.statusCode(), r.body());
	}

	/** The audit of a signing tells how the signer was authenticated: by the mailed link's token. */
	@Test
	void aSigningByTheMailedLinkIsAuditedSo() throws Exception {
		byte[] bytes = pdf();
		long doc = SiteTest.sys(s -> s.createDocument("System/AU" + U, "a" + U + ".pdf", new ByteArrayInputStream(bytes)).getDocId());
		String a = field("a", "signature", "Anybody", 400, "");
		assertEquals(204, admin.post("/signature/design/" + doc, "{" + a + "}").statusCode());
		String token = SiteTest.sys(s -> Kernel.get(TokenService.class).encodeToken(Kernel.get(DbManager.class).resolve(User.class, "Administrator"), Map.of()));
		assertEquals(200, admin.post("/signature/sign/" + doc + "?token=" + token, "{" + a.replace("}", ",\"img\":\"" + IMG + "\"}") + "}").statusCode());
		// Reads the single audit text stored for the SIGNED event of this document.
		assertEquals("127.0.0.1 authenticated via email", RunningServer.one("SELECT audit FROM document_audit WHERE docId = ? AND auditTypeId = 'SIGNED'", doc));
	}

	@Test
	void signatureImages() throws Exception {
		Http h = new Http();
		// The stroke string is sent hex-encoded. The reply is a base64 PNG, whose bytes 1 to 3
		// spell "PNG".
		String png = h.post("/signature/render", "{\"SigString\":\"" + Hex.encodeHexString("3 1 0 0 10 10 20 0 0".getBytes()) + "\"}").body();
		assertEquals("PNG", new String(java.util.Base64.getDecoder().decode(png), 1, 3), png);
		String url = h.post("/signature/renderBase64", "{\"Img\":\"" + IMG + "\"}").body();
		// The URL from renderBase64 serves back exactly the bytes that were posted.
		assertEquals(IMG, java.util.Base64.getEncoder().encodeToString(admin.bytes(URI.create(url).getRawPath()).body()));
		// typed text in the shipped font (a path as font refused); the background of a typed signature with its tick, of a drawn one as JPEG
		BufferedImage p = ImageIO.read(new ByteArrayInputStream(h.bytes("/signature/preview?width=200&height=60&text=Jo%C3%A9&font=1").body()));
		// 12000 = 200 × 60 covers every pixel, with x = i % 200 and y = i / 200. A nonzero alpha
		// value (the top 8 bits) anywhere shows the text was drawn.
		assertTrue(IntStream.range(0, 12000).anyMatch(i -> p.getRGB(i % 200, i / 200) >>> 24 != 0));
		// The font parameter decodes to "../1", and the server answers 500 instead of rendering.
		assertEquals(500, h.bytes("/signature/preview?width=200&height=60&text=Jo&font=..%2F1").statusCode());
		String bg = admin.post("/signature/backgroundImage?format=image", "{\"width\":200,\"height\":60,\"text\":\"Jo\",\"reason\":\"ok\"}").body();
		// The pixel at (187,15), near the right edge, must be opaque.
		assertNotEquals(0, ImageIO.read(new ByteArrayInputStream(java.util.Base64.getDecoder().decode(bg))).getRGB(187, 15) >>> 24, bg);
		bg = admin.post("/signature/backgroundImage?format=digital&timestamp=false", "{\"width\":200,\"height\":60,\"img\":\"" + IMG + "\"}").body();
		assertTrue(bg.startsWith("/9j/"), bg); // FF D8 FF: a JPEG
		// With neither img nor text, the error text names both.
		assertTrue(h.post("/signature/backgroundImage?format=image", "{\"width\":200,\"height\":60}").body().contains("Must specify either a img or text"));
	}

	@Test
	void pdfFormsAreCreatedFilledPreviewedSignedAndDumped() throws Exception {
		byte[] bytes = pdf();
		SiteTest.sys(s -> s.createDocument("System/FT" + U, "t" + U + ".pdf", new ByteArrayInputStream(bytes)));
		// Looked up again by path to get the new document's id.
		long template = SiteTest.sys(s -> s.getDocument("System/FT" + U + "/t" + U + ".pdf").getDocId());
		String design = "{" + field("f1", "text", "Anybody", 500, ",\"fieldName\":\"title\"") + "," + field("f2", "checkbox", "Anybody", 450, ",\"fieldName\":\"ok\"") + "}";
		assertEquals(204, admin.post("/signature/design/" + template, design).statusCode());
		// Registers a PDF form whose template is the designed document. New documents get auto
		// numbers with the prefix "E"+U and are filed in System/ED+U.
		SiteTest.sys(s -> {
			DbManager db = Kernel.get(DbManager.class);
			Form form = new Form();
			form.setName("E" + U);
			form.setFormType(FormType.PDF);
			AutoNumber number = new AutoNumber();
			number.setPrefix("E" + U + "-");
			form.setAutoNumber(db.getDao(AutoNumber.class).create(number));
			form.setNode(s.createOrGetNode("System/ED" + U).getNode());
			form.setTemplate(s.getDocument(template).getDoc());
			return db.getDao(Form.class).create(form);
		});
		// With fill=true, the query parameters title and ok become field values, and "true" ticks
		// the checkbox. The 307 redirect's Location ends in "?docId".
		HttpResponse<String> r = admin.get("/eform/create/E" + U + "?fill=true&title=Hello&ok=true"); // a ticked checkbox
		assertEquals(307, r.statusCode(), r.body());
		// Keeps only the digits that follow "?" in the Location header.
		String doc = r.headers().firstValue("Location").get().replaceAll(".*\\?(\\d+).*", "$1");
		assertTrue(admin.get("/eform/data/" + doc).body().contains("\"title\":\"Hello\""));
		assertTrue(admin.get("/eform/data/" + doc).body().contains("\"ok\":\"true\""));
		// With default=true the value shows up as the field's value in the fields listing, instead
		// of in the form data checked above.
		r = admin.get("/eform/create/E" + U + "?default=true&title=Dflt");
		String doc2 = r.headers().firstValue("Location").get().replaceAll(".*\\?(\\d+).*", "$1");
		assertTrue(admin.get("/signature/fields/" + doc2).body().contains("\"value\":\"Dflt\""));
		// With download=true the reply carries a Content-Disposition that names a .pdf file.
		HttpResponse<byte[]> pdf = admin.bytes("/form/preview/" + doc + "/file.pdf?download=true");
		assertEquals("%PDF", new String(pdf.body(), 0, 4));
		assertTrue(pdf.headers().firstValue("Content-Disposition").orElse("").contains(".pdf"));
		// digital signing wants an authentication unless that is switched off
		assertTrue(postPdf(admin, "/signature/signDigitally/" + doc).body().contains("Password not provided"));
		// Switches authentication off only for the next call; the finally clears the property
		// again.
		EmailNotifierTest.prop("signature.authentication.disable", "true");
		try {
			assertEquals(200, postPdf(admin, "/signature/signDigitally/" + doc).statusCode());
		} finally {
			EmailNotifierTest.prop("signature.authentication.disable", null);
		}
		assertEquals("signed", SiteTest.sys(s -> s.getDocument(Long.parseLong(doc)).metadata().get("signature_status")));
		File dir = Files.createTempDirectory("dump").toFile();
		// The dump writes into a fresh temporary folder given in the JSON body.
		assertEquals(204, admin.post("/signature/dump", "{\"to\":\"" + dir + "\"}").statusCode());
		// Each designed template is dumped as a folder named after the file with ".zip" added,
		// holding fields.json and the source file.
		assertTrue(new File(dir, "t" + U + ".pdf.zip/fields.json").isFile() && new File(dir, "t" + U + ".pdf.zip/source").isFile());
	}
}
