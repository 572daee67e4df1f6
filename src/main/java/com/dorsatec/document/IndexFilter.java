package com.dorsatec.document;

import com.dorsatec.DocumentModel;

/**
 * Turns a raw index value into the value stored on the document.
 */
public interface IndexFilter {
	String filter(String value, DocumentModel model);
}
