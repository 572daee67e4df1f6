/*
 * Tests the PDF rules end to end: generation and publishing, conversion of office files with and
 * without PDF/A, previews, encryption, certification and watermarks. Each test applies rules to
 * fresh folders and stores documents. It then fetches the stored files over HTTP with file and
 * inspects them with PDFBox, reading their text with text and the declared PDF/A part with pdfa.
 * Inputs are built in memory: text PDFs with ExtractionRulesTest.pdf, .docx files with docx, a
 * .pptx with POI, and a signing key with keytool. Tests poll where a rule's output may come later
 * and assert at once where the rule is applied with sync set to true.
 */
package com.dorsatec.rule;

import static com.dorsatec.rule.Rules.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsatec.DocumentDTO;
import com.google.gson.Gson;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.text.PDFTextStripper;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The PDF rules: each applied to a folder of its own and fed a document made for it. */
class PdfRulesTest {
	@BeforeAll
	static void up() {
		start();
	}

	/**
	 * Downloads one stored file of a document; the tests ask for source, the stored content, or
	 * pdf, its PDF rendition.
	 */
	static byte[] file(long id, String path) {
		return admin.bytes("/public/file/" + id + "/f?path=" + path).body();
	}

	static String text(byte[] pdf, String password) throws Exception {
		// The password opens encrypted files, and the empty password the callers pass here opens
		// the unencrypted ones.
		try (PDDocument d = PDDocument.load(pdf, password)) {
			return new PDFTextStripper().getText(d);
		}
	}

	@Test
	void generateAndPublishPdfs() throws Exception {
		String f = folder("generate");
		apply("generatePdf", f, null, true);
		long id = put(f, "a.txt", "made a PDF", null);
		// Both the PDF and the image rendition must exist before the text is checked.
		poll(() -> doc(id, d -> d.hasPdf() && d.hasImage()));
		assertTrue(text(file(id, "pdf"), "").contains("made a PDF"));

		String to = folder("pdfs"), p = folder("generate-publish");
		apply("generatePdfAndPublish", p, null, true, "to", to, "include", "pdf");
		long source = put(p, "b.txt", "published as PDF", null);
		// The published copy is found by querying the target folder for publishedDocId equal to
		// the source's id, and polling waits until exactly one such copy exists.
		poll(() -> inSession(s -> s.query(to + "/publishedDocId=" + source).size()) == 1);
		long published = inSession(s -> s.query(to + "/publishedDocId=" + source).get(0).getDocId());
		// With include pdf the copy is the PDF, so b.txt arrives as b.pdf and its source file
		// holds the converted text.
		assertEquals("b.pdf", doc(published, d -> d.getFilename()));
		assertTrue(text(file(published, "source"), "").contains("published as PDF"));
	}

	/** a .docx, made with POI, of a heading and a paragraph */
	static byte[] docx(String paragraph) throws Exception {
		try (XWPFDocument d = new XWPFDocument(); ByteArrayOutputStream o = new ByteArrayOutputStream()) {
			XWPFParagraph heading = d.createParagraph();
			heading.setStyle("Heading1");
			heading.createRun().setText("A heading");
			d.createParagraph().createRun().setText(paragraph);
			d.write(o);
			return o.toByteArray();
		}
	}

	/** the PDF/A part that the PDF's metadata declares, null where it declares none */
	static String pdfa(byte[] pdf) throws Exception {
		try (PDDocument d = PDDocument.load(pdf)) {
			// Without XMP metadata there is no PDF/A claim to read.
			if (d.getDocumentCatalog().getMetadata() == null)
				return null;
			String xmp = new String(d.getDocumentCatalog().getMetadata().toByteArray(), StandardCharsets.UTF_8);
			// The regex keeps the digits between pdfaid:part> and the next <, so
			// <pdfaid:part>1</pdfaid:part> gives "1"; (?s) lets .* cross the XMP's line breaks.
			return xmp.contains("pdfaid:part>") ? xmp.replaceAll("(?s).*pdfaid:part>(\\d+)<.*", "$1") : null;
		}
	}

	@Test
	void officeDocumentsThroughLibreOffice() throws Exception {
		byte[] pptx;
		try (XMLSlideShow show = new XMLSlideShow(); ByteArrayOutputStream o = new ByteArrayOutputStream()) {
			XSLFTextBox box = show.createSlide().createTextBox();
			// The text box sits at (50, 50) with size 400x100, well inside the slide.
			box.setAnchor(new Rectangle(50, 50, 400, 100));
			box.setText("a slide of its own");
			show.write(o);
			pptx = o.toByteArray();
		}
		String f = folder("office"), a = folder("office-pdfa");
		apply("generatePdf", f, null, true);
		// Only folder a sets pdfa, so c.docx must declare part 1 while a.docx declares none.
		apply("generatePdf", a, null, true, "pdfa", "true");
		long plain = put(f, "a.docx", docx("the paragraph of a.docx"), null), slides = put(f, "b.pptx", pptx, null);
		long archival = put(a, "c.docx", docx("kept as PDF/A"), null);
		// converted one after another: each is given the poll's time (a loaded machine takes over 20 s for the three)
		for (long id : new long[] { plain, slides, archival })
			poll(() -> doc(id, d -> d.hasPdf()));
		assertTrue(text(file(plain, "pdf"), "").contains("the paragraph of a.docx"));
		assertEquals(null, pdfa(file(plain, "pdf")));
		assertTrue(text(file(slides, "pdf"), "").contains("a slide of its own"));
		assertTrue(text(file(archival, "pdf"), "").contains("kept as PDF/A"));
		assertEquals("1", pdfa(file(archival, "pdf")));
	}

	@Test
	void previewOfAnOfficeDocumentShowsItsFirstPage() throws Exception {
		String f = folder("office-preview");
		apply("generatePdf", f, null, true);
		long id = put(f, "p.docx", docx("previewed"), null);
		poll(() -> doc(id, d -> d.hasPdf()));
		// The preview endpoint answers with JSON; type pdf and no msg mean the PDF matches the
		// current content.
		Map<?, ?> preview = new Gson().fromJson(admin.get("/preview/" + id).body(), Map.class);
		assertEquals("pdf", preview.get("type"), preview.toString());
		assertNull(preview.get("msg"), "a document not yet versioned has an up-to-date PDF");
		// The preview url is fetched as a PNG at 40 dpi, small enough to scan every pixel.
		byte[] png = admin.bytes(preview.get("url") + "&image=true&dpi=40").body();
		BufferedImage page = ImageIO.read(new ByteArrayInputStream(png));
		// a portrait page, with something written on it
		assertTrue(page.getHeight() > page.getWidth());
		// The scan stops at the first pixel whose RGB, with alpha masked off, is not pure white.
		boolean ink = false;
		for (int x = 0; x < page.getWidth() && !ink; x++)
			for (int y = 0; y < page.getHeight() && !ink; y++)
				ink = (page.getRGB(x, y) & 0xffffff) != 0xffffff;
		assertTrue(ink);
	}

	@Test
	void aPdfMadeBeforeNewContentPreviewsAsOutOfDate() throws Exception {
		String f = folder("stale-pdf");
		// generatePdf runs synchronously on create only, so the PDF is made from the first content
		// and not remade later.
		apply("generatePdf", f, "Document.create", false, "sync", "true");
		long id = put(f, "s.txt", "first", null);
		// Posting new content changes the document, while its PDF still holds the first content.
		assertEquals(200, admin.post("/public/file/" + id, "second").statusCode());
		String preview = admin.get("/preview/" + id).body();
		// The preview must warn that the PDF is stale and still link the pdf path.
		assertTrue(preview.contains("PDF is out of date") && preview.contains("path=pdf&0.2"), preview);
		// a PDF document's PDF file, watermarked as a new version of it, is that version's
		String name = "stale" + System.nanoTime();
		// properties is itself a JSON string; W is the watermark text.
		admin.post("/dao/create/WatermarkConfig", new Gson().toJson(Map.of("name", name, "properties", "{\"string\":\"W\"}")));
		apply("watermark", f, "Document.create", false, "sync", "true", "watermark", name);
		// A PDF stored in this folder is watermarked on create, so its preview shows no warning
		// and still links the pdf path.
		String marked = admin.get("/preview/" + put(f, "m.pdf", ExtractionRulesTest.pdf("page", false), null)).body();
		assertTrue(!marked.contains("out of date") && marked.contains("path=pdf&0.2"), marked);
	}

	@Test
	void aDocumentMadeAfterOneGivenItsPdfInTheSameSessionGetsItsOwn() throws Exception {
		// as a script or a data pack does: one session makes a document with the PDF it is given (no generatePdf for it), then another
		String f = folder("session-pdfs");
		// With generatePdf synchronous, a document made without a given PDF should have one once
		// the session call returns.
		apply("generatePdf", f, null, false, "sync", "true");
		byte[] pdf = ExtractionRulesTest.pdf("given", false);
		long next = inSession(s -> {
			DocumentDTO given = new DocumentDTO();
			given.setFilename("a.txt");
			given.setContent(new ByteArrayInputStream("a".getBytes(StandardCharsets.UTF_8)));
			given.setPdf(new ByteArrayInputStream(pdf));
			// The first document brings its own PDF; the second, made right after in the same
			// session, must still get a PDF generated for it.
			s.createDocument(f, given);
			return s.createDocument(f, "b.txt", new ByteArrayInputStream("b".getBytes(StandardCharsets.UTF_8))).getDocId();
		});
		assertEquals(true, doc(next, d -> d.hasPdf()));
	}

	@Test
	void encryptAndCertify() throws Exception {
		byte[] plain = ExtractionRulesTest.pdf("plain", false);
		String e = folder("encrypt");
		// The owner password is a template filled per document, so a.pdf gets o-a.pdf; printing is
		// denied and the other permissions stay granted.
		apply("encryptPdf", e, "Document.create", false, "sync", "true", "user", "u", "owner", "o-${filename}", "permissions-print", "false");
		byte[] encrypted = file(put(e, "a.pdf", plain, null), "source");
		// Loading without a password fails, which shows the file is encrypted.
		assertThrows(InvalidPasswordException.class, () -> PDDocument.load(encrypted).close());
		try (PDDocument user = PDDocument.load(encrypted, "u"); PDDocument owner = PDDocument.load(encrypted, "o-a.pdf")) {
			// The user password gives access without printing but with extraction still allowed,
			// and the owner password gives full owner rights.
			assertTrue(!user.getCurrentAccessPermission().canPrint() && user.getCurrentAccessPermission().canExtractContent());
			assertTrue(owner.getCurrentAccessPermission().isOwnerPermission());
		}

		File ks = new File(Files.createTempDirectory("cert").toFile(), "signer.p12");
		// keytool from the running JDK writes an RSA key pair to a PKCS12 store with password
		// secret; exit code 0 means it succeeded.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks.getPath(),
				"-storetype", "PKCS12", "-storepass", "secret", "-alias", "signer", "-dname", "CN=Rule Signer", "-keyalg", "RSA")
				.start().waitFor());
		String c = folder("certify");
		apply("certify", c, "Document.create", false, "sync", "true", "certificate", ks.getPath(), "password", "secret");
		byte[] signed = file(put(c, "a.pdf", plain, null), "source");
		try (PDDocument d = PDDocument.load(signed)) {
			PDSignature sig = d.getLastSignatureDictionary();
			// The CMS data is rebuilt from the signature's signed byte ranges and contents, and
			// the first signer is then verified against the certificate that matches its id.
			CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(sig.getSignedContent(signed)), sig.getContents(signed));
			SignerInformation signer = (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
			X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
			assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
			assertEquals("CN=Rule Signer", cert.getSubject().toString());
			// a certification: the catalog's DocMDP names this signature
			assertTrue(d.getDocumentCatalog().getCOSObject().toString().contains("DocMDP"));
		}
		// one with an owner password is left as it is, and a file not named .pdf too
		assertTrue(Arrays.equals(encrypted, file(put(c, "b.pdf", encrypted, null), "source")));
		assertTrue(Arrays.equals(plain, file(put(c, "c.txt", plain, null), "source")));
	}

	@Test
	void watermarkEachWithItsOwnValues() throws Exception {
		String name = "wm" + System.nanoTime();
		// The watermark text DRAFT ${filename} sits in a JSON string nested inside the JSON
		// request body.
		assertEquals(200, admin.post("/dao/create/WatermarkConfig", new Gson().toJson(Map.of("name", name, "properties",
				new Gson().toJson(Map.of("string", "DRAFT ${filename}"))))).statusCode());
		String f = folder("watermark");
		apply("watermark", f, "Document.create", false, "sync", "true", "watermark", name);
		for (String file : new String[] { "a.pdf", "b.pdf" }) {
			// Whitespace is stripped because extracted text may break words apart, so DRAFT a.pdf
			// is checked as DRAFTa.pdf.
			String text = text(file(put(f, file, ExtractionRulesTest.pdf("page", false), null), "source"), "").replaceAll("\\s", "");
			// the template stays as it is: the second document shows its own name
			assertTrue(text.contains("page") && text.contains("DRAFT" + file), text);
		}
		// another type is watermarked in the PDF that generatePdf (synchronous, so first; on create alone, as a
		// checkin would make the PDF anew) gave it
		String g = folder("watermark-generated");
		apply("generatePdf", g, "Document.create", false, "sync", "true");
		apply("watermark", g, "Document.create", false, "sync", "true", "watermark", name);
		long id = put(g, "c.txt", "text", null);
		// The watermark lands in the PDF rendition, while the next line shows the text content is
		// untouched.
		assertTrue(text(file(id, "pdf"), "").replaceAll("\\s", "").contains("DRAFTc.txt"));
		assertEquals("text", doc(id, d -> d.content().readString()));
	}
}
