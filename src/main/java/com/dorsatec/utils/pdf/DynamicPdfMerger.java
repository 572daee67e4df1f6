package com.dorsatec.utils.pdf;

import com.dorsatec.utils.FileObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * A PdfMerger for filled-in forms: each PDF's form fields are flattened into its pages first, so the values show in the
 * merged PDF (copied pages lose their interactive fields).
 */
public class DynamicPdfMerger extends PdfMerger {
	public DynamicPdfMerger(List<FileObject> files) {
		super(files);
	}

	@Override
	protected PdfReader read(FileObject pdf) throws Exception {
		PdfReader reader = super.read(pdf);
		if (reader.getAcroForm() == null)
			return reader;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfStamper stamper = new PdfStamper(reader, out);
		stamper.setFormFlattening(true);
		stamper.close();
		reader.close();
		return new PdfReader(out.toByteArray());
	}
}
