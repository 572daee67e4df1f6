package com.dorsatec.utils.pdf;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A PDF whose AcroForm fields are filled in: set the fields, then getInputStream() gives the filled PDF.
 */
public class PdfImage {
	private static final Logger log = LoggerFactory.getLogger(PdfImage.class);
	private final PdfReader reader;
	private final PdfStamper stamper;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public PdfImage(InputStream pdf) {
		try {
			reader = new PdfReader(pdf);
			stamper = new PdfStamper(reader, out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** sets a field; a check box is ticked by true, "yes", "on", "1", "x" or its own "on" state, else cleared */
	public void set(String field, Object value) {
		try {
			AcroFields fields = stamper.getAcroFields();
			String text = value == null ? "" : value.toString();
			if (fields.getFieldType(field) == AcroFields.FIELD_TYPE_CHECKBOX) {
				String on = null;
				for (String state : fields.getAppearanceStates(field))
					if (!"Off".equals(state))
						on = state;
				if (on != null)
					text = text.equals(on) || text.matches("(?i)true|yes|on|1|x") ? on : "Off";
			}
			if (!fields.setField(field, text))
				log.debug("No field {} in the PDF form", field);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void setFields(Map<String, String> values) {
		values.forEach(this::set);
	}

	/** the filled PDF; the form cannot be changed after this */
	public InputStream getInputStream() {
		try {
			stamper.close();
			return new ByteArrayInputStream(out.toByteArray());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void close() {
		reader.close();
	}
}
