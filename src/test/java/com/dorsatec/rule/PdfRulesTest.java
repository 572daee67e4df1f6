/*
 * Tests the rules that produce or change PDFs: generating a PDF rendition, publishing it,
 * encrypting with passwords and permissions, certifying with a PKCS12 key, and watermarking from a
 * stored config. file fetches a stored document's bytes by rendition path ("pdf" or "source"), and
 * text opens those bytes with PDFBox and extracts their text. The encryption, signing and
 * watermark rules are applied with "sync" so that their output can be fetched as soon as the
 * upload returns.
 */
package com.dorsatec.rule;

import static com.dorsatec.rule.Rules.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.text.PDFTextStripper;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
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
	 * The path parameter chooses which rendition comes back, for example "pdf" or "source".
	 */
	static byte[] file(long id, String path) {
		return admin.bytes("/public/file/" + id + "/f?path=" + path).body();
	}

	static String text(byte[] pdf, String password) throws Exception {
		// Opens the PDF with the given password, "" for an unencrypted file, and returns all its
		// text.
		try (PDDocument d = PDDocument.load(pdf, password)) {
			return new PDFTextStripper().getText(d);
		}
	}

	@Test
	void generateAndPublishPdfs() throws Exception {
		String f = folder("generate");
		apply("generatePdf", f, null, true);
		long id = put(f, "a.txt", "made a PDF", null);
		// Waits until the rule has produced both a PDF and an image for the document.
		poll(() -> doc(id, d -> d.hasPdf() && d.hasImage()));
		assertTrue(text(file(id, "pdf"), "").contains("made a PDF"));

		String to = folder("pdfs"), p = folder("generate-publish");
		apply("generatePdfAndPublish", p, null, true, "to", to, "include", "pdf");
		long source = put(p, "b.txt", "published as PDF", null);
		// The published copy is found through its publishedDocId, and exactly one must exist.
		poll(() -> inSession(s -> s.query(to + "/publishedDocId=" + source).size()) == 1);
		long published = inSession(s -> s.query(to + "/publishedDocId=" + source).get(0).getDocId());
		// Publishing the PDF renames the copy, so b.txt becomes b.pdf.
		assertEquals("b.pdf", doc(published, d -> d.getFilename()));
		assertTrue(text(file(published, "source"), "").contains("published as PDF"));
	}

	@Test
	void encryptAndCertify() throws Exception {
		byte[] plain = ExtractionRulesTest.pdf("plain", false);
		String e = folder("encrypt");
		// The owner password template expands per document, so a.pdf gets "o-a.pdf". Printing is
		// denied to the user.
		apply("encryptPdf", e, "Document.create", false, "sync", "true", "user", "u", "owner", "o-${filename}", "permissions-print", "false");
		byte[] encrypted = file(put(e, "a.pdf", plain, null), "source");
		// Without a password, the encrypted file cannot be opened.
		assertThrows(InvalidPasswordException.class, () -> PDDocument.load(encrypted).close());
		try (PDDocument user = PDDocument.load(encrypted, "u"); PDDocument owner = PDDocument.load(encrypted, "o-a.pdf")) {
			// The user password opens the file without print rights but keeps text extraction. The
			// owner password grants full rights.
			assertTrue(!user.getCurrentAccessPermission().canPrint() && user.getCurrentAccessPermission().canExtractContent());
			assertTrue(owner.getCurrentAccessPermission().isOwnerPermission());
		}

		File ks = new File(Files.createTempDirectory("cert").toFile(), "signer.p12");
		// Runs the JDK's keytool to make an RSA key pair in a PKCS12 store. Exit code 0 means the
		// keystore was written.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks.getPath(),
				"-storetype", "PKCS12", "-storepass", "secret", "-alias", "signer", "-dname", "CN=Rule Signer", "-keyalg", "RSA")
				.start().waitFor());
		String c = folder("certify");
		apply("certify", c, "Document.create", false, "sync", "true", "certificate", ks.getPath(), "password", "secret");
		byte[] signed = file(put(c, "a.pdf", plain, null), "source");
		try (PDDocument d = PDDocument.load(signed)) {
			PDSignature sig = d.getLastSignatureDictionary();
			// Rebuilds the CMS signature from the signed byte ranges and the stored contents.
			CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(sig.getSignedContent(signed)), sig.getContents(signed));
			SignerInformation signer = (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
			// Picks the certificate that matches the signer's id and verifies the signature with
			// it.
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
		// "properties" is itself a JSON string, so the map is serialized twice.
		assertEquals(200, admin.post("/dao/create/WatermarkConfig", new Gson().toJson(Map.of("name", name, "properties",
				new Gson().toJson(Map.of("string", "DRAFT ${filename}"))))).statusCode());
		String f = folder("watermark");
		apply("watermark", f, "Document.create", false, "sync", "true", "watermark", name);
		for (String file : new String[] { "a.pdf", "b.pdf" }) {
			// All whitespace is removed because extraction may break the text, so "DRAFT a.pdf" is
			// compared as "DRAFTa.pdf".
			String text = text(file(put(f, file, ExtractionRulesTest.pdf("page", false), null), "source"), "").replaceAll("\\s", "");
			// the template stays as it is: the second document shows its own name
			assertTrue(text.contains("page") && text.contains("DRAFT" + file), text);
		}
	}
}
