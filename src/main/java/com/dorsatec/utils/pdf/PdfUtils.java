package com.dorsatec.utils.pdf;

import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.Temp;
import com.dorsatec.utils.Utils;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PDF helpers: page count and size, encryption, watermarks, merging, splitting and a PDF from plain text.
 */
public class PdfUtils {
	private static final Logger log = LoggerFactory.getLogger(PdfUtils.class);

	public static int getPageCount(InputStream pdf) {
		try (PDDocument doc = PDDocument.load(pdf)) {
			return doc.getNumberOfPages();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** the size of the visible area of the page */
	public static Page getPageSize(PDPage page) {
		return new Page(page.getCropBox().getWidth(), page.getCropBox().getHeight());
	}

	/** whether the PDF is encrypted (opening or owner password); a file that is no PDF fails */
	public static boolean isEncrypted(InputStream pdf) {
		try (PDDocument doc = PDDocument.load(pdf)) {
			return doc.isEncrypted();
		} catch (InvalidPasswordException e) {
			return true;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Encrypts the PDF (AES 128) with the passwords. The permissions are given by name (print, modify, copy,
	 * annotations, fillIn, screenReaders, assembly, degradedPrinting) as "true" or "false"; the ones not named stay
	 * allowed.
	 */
	public static InputStream applySecurity(InputStream pdf, String userPwd, String ownerPwd, Map<String, String> perms) {
		try (PDDocument doc = PDDocument.load(pdf)) {
			AccessPermission ap = new AccessPermission();
			if (perms != null)
				perms.forEach((name, value) -> {
					boolean allow = Boolean.parseBoolean(Utils.trim(value));
					switch (name.replaceAll("[^A-Za-z]", "").toLowerCase()) {
					case "print": case "printing": ap.setCanPrint(allow); ap.setCanPrintFaithful(allow); break;
					case "modify": case "modifycontents": ap.setCanModify(allow); break;
					case "copy": case "extract": case "extractcontent": ap.setCanExtractContent(allow); break;
					case "annotations": case "modifyannotations": ap.setCanModifyAnnotations(allow); break;
					case "fillin": case "fillinform": case "fill": ap.setCanFillInForm(allow); break;
					case "screenreaders": case "accessibility": ap.setCanExtractForAccessibility(allow); break;
					case "assembly": case "assemble": case "assembledocument": ap.setCanAssembleDocument(allow); break;
					case "degradedprinting": case "printdegraded": ap.setCanPrintDegraded(allow); break;
					default: log.warn("Unknown PDF permission: {}", name);
					}
				});
			StandardProtectionPolicy policy = new StandardProtectionPolicy(ownerPwd == null ? "" : ownerPwd, userPwd == null ? "" : userPwd, ap);
			policy.setEncryptionKeyLength(128);
			doc.protect(policy);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return new ByteArrayInputStream(out.toByteArray());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** a copy of the PDF with the watermark's image centred and its text written diagonally on every page, half transparent */
	public static File applyWatermark(PdfWatermark watermark, File pdf) {
		try {
			PdfReader reader = new PdfReader(pdf.getAbsolutePath());
			File file = Temp.file("pdf");
			try (OutputStream out = new FileOutputStream(file)) {
				PdfStamper stamper = new PdfStamper(reader, out);
				BaseFont font = BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.WINANSI, false);
				PdfGState state = new PdfGState();
				state.setFillOpacity(0.3f);
				state.setStrokeOpacity(0.3f);
				for (int i = 1; i <= reader.getNumberOfPages(); i++) {
					Rectangle box = reader.getCropBox(i);
					PdfContentByte canvas = stamper.getOverContent(i);
					canvas.saveState();
					canvas.setGState(state);
					if (watermark.image != null) {
						Image image = Image.getInstance(watermark.image, null);
						image.scaleToFit(box.getWidth() / 2, box.getHeight() / 2);
						image.setAbsolutePosition(box.getLeft() + (box.getWidth() - image.getScaledWidth()) / 2,
								box.getBottom() + (box.getHeight() - image.getScaledHeight()) / 2);
						canvas.addImage(image);
					}
					if (!Utils.isEmpty(watermark.getString())) {
						double angle = Math.atan2(box.getHeight(), box.getWidth());
						// sized so the text spans about three quarters of the page's diagonal
						float size = (float) (0.75 * Math.hypot(box.getWidth(), box.getHeight()) / Math.max(1, font.getWidthPoint(watermark.getString(), 1)));
						canvas.beginText();
						canvas.setColorFill(Color.gray);
						canvas.setFontAndSize(font, Math.min(size, 120));
						canvas.showTextAligned(Element.ALIGN_CENTER, watermark.getString(), (box.getLeft() + box.getRight()) / 2,
								(box.getBottom() + box.getTop()) / 2, (float) Math.toDegrees(angle));
						canvas.endText();
					}
					canvas.restoreState();
				}
				stamper.close();
			}
			reader.close();
			return file;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** the PDFs one after the other in a new file; any PDF that cannot be merged fails it */
	public static File collate(List<FileObject> pdfs) {
		return new PdfMerger(pdfs).merge(true);
	}

	/** a PDF of the plain text, one paragraph per line */
	public static InputStream createPdf(String text) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Document document = new Document();
			PdfWriter.getInstance(document, out);
			document.open();
			Font font = FontFactory.getFont(FontFactory.HELVETICA, 10);
			for (String line : (text == null ? "" : text).split("\r?\n", -1))
				document.add(new Paragraph(line.isEmpty() ? " " : line, font));
			document.close();
			return new ByteArrayInputStream(out.toByteArray());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A new PDF of the pages "from-to" of the PDF, both included (so "1-2" is pages 1 and 2), cut at the last page.
	 */
	public static File extractPages(FileObject pdf, String range) {
		try {
			String[] bounds = range.split("-");
			PdfReader reader = new PdfReader(pdf.getInputStream());
			int to = Math.min(Integer.parseInt(bounds[1].trim()), reader.getNumberOfPages());
			reader.selectPages(Integer.parseInt(bounds[0].trim()) + "-" + to);
			File file = Temp.file("pdf");
			try (OutputStream out = new FileOutputStream(file)) {
				new PdfStamper(reader, out).close();
			}
			reader.close();
			return file;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
