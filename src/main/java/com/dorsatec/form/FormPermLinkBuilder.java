package com.dorsatec.form;

import com.dorsatec.DocumentModel;
import com.dorsatec.utils.PermLink;

/**
 * Builds the link that renders a form document as a PDF.
 */
public interface FormPermLinkBuilder {
	PermLink getPermLink(DocumentModel doc, boolean download);
}
