package com.dorsatec.utils;

import org.apache.tika.Tika;

public class MimeUtils {
	private static final Tika TIKA = new Tika();

	/** The MIME type for the file name's extension, application/octet-stream when unknown. */
	public static String getMimeType(String filename) {
		return TIKA.detect(filename);
	}
}
