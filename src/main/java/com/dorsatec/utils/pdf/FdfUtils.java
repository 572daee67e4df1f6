package com.dorsatec.utils.pdf;

import com.lowagie.text.pdf.FdfReader;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Fills PDF forms from FDF data.
 */
public class FdfUtils {
	/** the template with its fields filled from the FDF, flattened into page content if asked */
	public static InputStream merge(InputStream pdfTemplate, InputStream fdf, boolean flatten) {
		try {
			PdfReader reader = new PdfReader(pdfTemplate);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PdfStamper stamper = new PdfStamper(reader, out);
			stamper.getAcroFields().setFields(new FdfReader(fdf));
			stamper.setFormFlattening(flatten);
			stamper.close();
			reader.close();
			return new ByteArrayInputStream(out.toByteArray());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
