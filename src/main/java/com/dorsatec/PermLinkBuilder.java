package com.dorsatec;

import com.dorsatec.utils.PermLink;

/**
 * Builds the permanent urls of documents: to a stored file of the document, or to the document in
 * the web viewer.
 */
public interface PermLinkBuilder {

	/**
	 * The link to the document's content (for a form, its rendered PDF).
	 */
	PermLink build(DocumentModel doc);

	/**
	 * The link to the file stored at path, offered under filename; download asks the browser to
	 * save it rather than show it.
	 */
	PermLink build(DocumentModel doc, String filename, String path, boolean download);

	PermLink getViewLink(DocumentModel doc);

	PermLink getViewLink(long docId);
}
