package com.dorsatec.utils.report;

import com.dorsatec.utils.pdf.PdfUtils;
import com.dorsatec.utils.report.parts.ContentPart;
import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Writes content over the pages of an existing PDF.
 */
public class PDF {
	/**
	 * Draws the parts over their pages, as an incremental update so that earlier digital signatures stay intact. A
	 * password protected PDF fails with a RuntimeException naming the password.
	 */
	public static InputStream overlay(InputStream pdf, List<ContentPart> parts) {
		if (parts.isEmpty())
			return pdf;
		try {
			byte[] data = IOUtils.toByteArray(pdf);
			// iText 2 opens no encrypted PDF next to the BouncyCastle in use; unprotected it could not change it either
			if (PdfUtils.isEncrypted(new ByteArrayInputStream(data)))
				throw new BadPasswordException("PdfReader not opened with owner password");
			PdfReader reader = new PdfReader(data);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PdfStamper stamper = new PdfStamper(reader, out, '\0', true);
			for (ContentPart part : parts) {
				if (part.page < 1 || part.page > reader.getNumberOfPages())
					throw new IllegalArgumentException("No page " + part.page + " in a PDF of " + reader.getNumberOfPages() + " pages");
				// positions are relative to the visible area of the page
				Rectangle box = reader.getCropBox(part.page);
				PdfContentByte canvas = stamper.getOverContent(part.page);
				canvas.saveState();
				canvas.concatCTM(1, 0, 0, 1, box.getLeft(), box.getBottom());
				part.draw(canvas);
				canvas.restoreState();
			}
			stamper.close();
			reader.close();
			return new ByteArrayInputStream(out.toByteArray());
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
