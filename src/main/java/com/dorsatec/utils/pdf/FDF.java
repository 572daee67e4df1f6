package com.dorsatec.utils.pdf;

import java.io.InputStream;

/**
 * Form data (an FDF file) to fill a PDF form with (see FdfUtils.merge).
 */
public interface FDF {
	/** sets a field's value; a later value replaces an earlier one */
	void set(String field, String value);

	/** the FDF file as it stands */
	InputStream getInputStream();

	void close();
}
