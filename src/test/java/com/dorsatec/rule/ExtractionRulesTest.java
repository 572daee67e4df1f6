/*
 * Tests the extraction rules end to end: each test makes a folder, applies one rule to it, stores
 * a document built for that rule and then reads back the index values the rule wrote. The pdf
 * helper builds the PDF inputs. It makes either a page with text drawn at a fixed point or a
 * template whose form field covers that same point, so a field named after an index marks the zone
 * to read. Results that may arrive after the upload returns are polled for, and the others are
 * asserted at once.
 */
package com.dorsatec.rule;

import static com.dorsatec.rule.Rules.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.oned.Code128Writer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The extraction rules, each applied to a folder of its own and fed a document made for it. */
class ExtractionRulesTest {
	@BeforeAll
	static void up() {
		start();
	}

	/** A one-page PDF with the text at (100, 700); with a zone, a form field over that text instead (a template). */
	static byte[] pdf(String text, boolean zone) throws Exception {
		// Try-with-resources closes both the document and the stream, and save runs inside the
		// block so the bytes are complete before toByteArray.
		try (PDDocument d = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			PDPage page = new PDPage();
			d.addPage(page);
			// In zone mode no text is drawn: the field's partial name carries the index name. Its
			// rectangle runs from x 90 to 290 and y 690 to 720, which encloses the point (100,
			// 700) where the other branch draws its text.
			if (zone) {
				PDAcroForm form = new PDAcroForm(d);
				d.getDocumentCatalog().setAcroForm(form);
				PDTextField f = new PDTextField(form);
				f.setPartialName(text);
				// get(0) takes the field's widget, which is given its rectangle and page and added
				// to the page's annotations so the field sits on that page.
				PDAnnotationWidget w = f.getWidgets().get(0);
				w.setRectangle(new PDRectangle(90, 690, 200, 30));
				w.setPage(page);
				page.getAnnotations().add(w);
				form.getFields().add(f);
			} else
				try (PDPageContentStream s = new PDPageContentStream(d, page)) {
					s.beginText();
					s.setFont(PDType1Font.HELVETICA, 12);
					s.newLineAtOffset(100, 700);
					s.showText(text);
					s.endText();
				}
			d.save(out);
			return out.toByteArray();
		}
	}

	@Test
	void fromFilenameIndexAndUpdateIndex() {
		String f = folder("fname");
		// a group named as an index may hold an underscore
		apply("extractFromFilename", f, null, false, "regex", " (?<inv_no>\\d+)_(?<cust>[a-z]+) ");
		// The filename 123_acme.txt splits at the underscore into inv_no=123 and cust=acme,
		// asserted at once without polling.
		long id = put(f, "123_acme.txt", "x", null);
		assertEquals("123", meta(id, "inv_no"));
		assertEquals("acme", meta(id, "cust"));

		String g = folder("findex");
		apply("extractFromIndex", g, null, false, "regex", "(?<a>\\d+)-(?<b>\\d+)", "index", "ref");
		// ref=12-34 matches, giving a=12 and b=34; ref=ab has no digits, so nothing matches and a
		// stays null.
		long one = put(g, "a.txt", "x", "ref=12-34"), none = put(g, "b.txt", "x", "ref=ab");
		assertEquals("12", meta(one, "a"));
		assertEquals("34", meta(one, "b"));
		assertEquals(null, meta(none, "a"));

		String h = folder("update");
		// The source joins two values, so c.txt with ref=7 must yield full=c.txt-7.
		apply("updateIndex", h, null, true, "source", "full=${filename}-${ref}");
		long u = put(h, "c.txt", "x", "ref=7");
		poll(() -> "c.txt-7".equals(meta(u, "full")));
	}

	@Test
	void fromContentTextAndPdfZones() throws Exception {
		String f = folder("content");
		// The two patterns are split on ;; and each is searched in the content, whose lines give
		// invoice=X77 and total=40.
		apply("extractFromContent", f, null, true, "expression", "Invoice: (?<invoice>\\w+);;Total (?<total>\\d+)");
		long id = put(f, "c.txt", "Dear\nInvoice: X77\nTotal 40\n", null);
		poll(() -> "X77".equals(meta(id, "invoice")) && "40".equals(meta(id, "total")));

		String tpl = folder("zones");
		// The stored template's only field is named customer, so that name becomes the index the
		// zone's text is written to.
		long template = put(tpl, "template.pdf", pdf("customer", true), null);
		String g = folder("content-pdf");
		// The template property is the template document's id as a string, built by concatenating
		// it with an empty string.
		apply("extractFromContent", g, null, true, "template", "" + template);
		long doc = put(g, "p.pdf", pdf("ACME Ltd", false), null);
		poll(() -> "ACME Ltd".equals(meta(doc, "customer")));
	}

	@Test
	void fromTemplatesMatchedOrExported() throws Exception {
		// The templates folder must exist (204) before a template can be stored in it.
		assertEquals(204, admin.put("/public/node/System/templates/extract", new byte[0], "text/plain").statusCode());
		put("System/templates/extract", "supplier.pdf", pdf("supplier", true), null);
		File dir = Files.createTempDirectory("unmatched").toFile();
		String f = folder("templates");
		// passedIndex and failedIndex name the flags set on a match and on a miss, and folder is
		// where unmatched documents are written.
		apply("extractFromTemplates", f, null, true, "passedIndex", "ok", "failedIndex", "failed", "folder", dir.getPath());
		long hit = put(f, "s.pdf", pdf("Globex", false), null);
		poll(() -> "true".equals(meta(hit, "ok")));
		assertEquals("Globex", meta(hit, "supplier"));

		// no PDF, no match: exported as ${docId} with its own extension and flagged
		long miss = put(f, "n.txt", "plain", null);
		poll(() -> "true".equals(meta(miss, "failed")));
		// The exported name is the doc id plus the document's extension, so id 42 would give
		// 42.txt.
		assertEquals("plain", Files.readString(new File(dir, miss + ".txt").toPath()));
		assertEquals(null, meta(miss, "supplier"));
	}

	@Test
	void fromJsonAndXml() {
		String f = folder("json");
		// The three name=path pairs are split on ;;. $.a.name gives bob, $.n gives 5 (stored as
		// the string 5), and $.missing finds nothing, so none is never set.
		apply("extractFromJSON", f, null, true, "jsonPaths", "name=$.a.name;;n=$.n;;none=$.missing");
		long id = put(f, "d.json", "{\"a\":{\"name\":\"bob\"},\"n\":5}", null);
		poll(() -> "bob".equals(meta(id, "name")) && "5".equals(meta(id, "n")));
		assertEquals(null, meta(id, "none"));

		// ("id" names the document's own id; the XML is read in the encoding it declares, the index transliterated)
		String g = folder("xml");
		apply("extractFromXML", g, null, true, "xpaths", "name=/r/name/text();;code=/r/@code");
		// The bytes are encoded as ISO-8859-1 to match the prolog, so the accented e is a single
		// byte that UTF-8 decoding would misread.
		long x = put(g, "e.xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><r code=\"9\"><name>Zo\u00eb</name><name>+</name></r>"
				.getBytes(StandardCharsets.ISO_8859_1), null);
		// code is polled as the sign that the rule has run. name, matched by two text nodes, is
		// then read once, joined with nothing between them and with the accent dropped.
		poll(() -> "9".equals(meta(x, "code")));
		assertEquals("Zoe+", meta(x, "name"));
	}

	@Test
	void fromJsonAgainWhenAScriptAddsAField() {
		String f = folder("json-added");
		apply("extractFromJSON", f, null, true, "jsonPaths", "added=$.added");
		// At upload the JSON has no added field, so the first run finds nothing for that path.
		long id = put(f, "d.json", "{\"n\":1}", null);
		// as a script's doc.json.added = 'yes': the save sends Document.update_json, one of the rule's own events
		inSession(s -> {
			com.dorsatec.DocumentModel d = s.getDocument(id);
			((com.dorsatec.factets.JSONImpl) d.json()).propertyMissing("added", "yes");
			return d.save();
		});
		// Polled, since the value can only come from the run after the save.
		poll(() -> "yes".equals(meta(id, "added")));
	}

	@Test
	void fromBarcodeInAnImageAndAPdf() throws Exception {
		String f = folder("barcode");
		// Only the first group is kept, so the encoded INV-4711 gives code=4711, and ok is set to
		// true when the barcode is found.
		apply("extractFromBarcode", f, null, true, "index", "code", "regex", "INV-(\\d+)", "passedIndex", "ok");
		ByteArrayOutputStream tiff = new ByteArrayOutputStream();
		// ZXing encodes the text as a 400x80 Code 128 bit matrix, which is written as a TIFF
		// image.
		MatrixToImageWriter.writeToStream(new Code128Writer().encode("INV-4711", BarcodeFormat.CODE_128, 400, 80), "tiff", tiff);
		long id = put(f, "scan.tif", tiff.toByteArray(), null);
		poll(() -> "4711".equals(meta(id, "code")) && "true".equals(meta(id, "ok")));

		// a PDF is scanned through the PDF rendition generatePdf (synchronous, so first) gives it
		String g = folder("barcode-pdf");
		apply("generatePdf", g, null, true, "sync", "true");
		apply("extractFromBarcode", g, null, true, "index", "code", "regex", "INV-(\\d+)");
		try (PDDocument d = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			PDPage page = new PDPage();
			d.addPage(page);
			try (PDPageContentStream s = new PDPageContentStream(d, page)) {
				// The barcode is drawn in a 400x80 box at (100, 600), the same size as the matrix,
				// so it is not scaled.
				s.drawImage(LosslessFactory.createFromImage(d, MatrixToImageWriter.toBufferedImage(new Code128Writer().encode("INV-815",
						BarcodeFormat.CODE_128, 400, 80))), 100, 600, 400, 80);
			}
			d.save(out);
			long pdf = put(g, "scan.pdf", out.toByteArray(), null);
			poll(() -> "815".equals(meta(pdf, "code")));
		}
	}

	@Test
	void dataSourceLookup() {
		// nanoTime gives each run a data source name of its own.
		String ds = "ds" + System.nanoTime();
		// ${ref} is filled from the document's index. The ref value it's puts an apostrophe inside
		// the quoted SQL literal, so X-it's can only come back if that value reaches the query
		// intact.
		assertEquals(200, admin.post("/dao/create/DataSource", new com.google.gson.Gson().toJson(Map.of("name", ds, "type",
				"LOCAL_DB", "query", "SELECT CONCAT('X-', '${ref}') AS looked"))).statusCode());
		String f = folder("ds");
		// This rule is bound to Document.create alone.
		apply("dsLookup", f, "Document.create", true, "dataSource", ds);
		long id = put(f, "a.txt", "x", "ref=it's");
		poll(() -> "X-it's".equals(meta(id, "looked")));

	}
}
