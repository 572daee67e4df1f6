/*
 * Collects field values in insertion order. Each getInputStream() call rebuilds the FDF document's
 * field list from them and saves it to bytes, so values set after one call appear in the next.
 * Each field gets only the name passed to set(), as a partial name, and IOExceptions become
 * RuntimeExceptions.
 */
package com.dorsatec.utils.pdf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.apache.pdfbox.pdmodel.fdf.FDFField;

/**
 * An FDF written with PDFBox.
 */
public class FDFForm implements FDF {
	private final FDFDocument fdf = new FDFDocument();
	private final Map<String, String> values = new LinkedHashMap<>();

	@Override
	public void set(String field, String value) {
		values.put(field, value);
	}

	@Override
	public InputStream getInputStream() {
		try {
			ArrayList<FDFField> fields = new ArrayList<>();
			for (Map.Entry<String, String> e : values.entrySet()) {
				FDFField field = new FDFField();
				field.setPartialFieldName(e.getKey());
				field.setValue(e.getValue());
				fields.add(field);
			}
			// setFields replaces the whole list, so earlier builds leave no duplicate fields.
			fdf.getCatalog().getFDF().setFields(fields);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			fdf.save(out);
			return new ByteArrayInputStream(out.toByteArray());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void close() {
		try {
			fdf.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
