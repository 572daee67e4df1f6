package com.dorsatec.document.facets;

import com.dorsatec.Facet;

import java.io.InputStream;

/**
 * An electronic form of a document.
 */
@Facet
public interface Form {

	/**
	 * The filled form rendered as a PDF.
	 */
	public InputStream createPdf();

	public boolean canCreatePDF();

	public String getEditPath();
}
