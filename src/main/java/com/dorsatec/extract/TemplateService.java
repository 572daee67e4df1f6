package com.dorsatec.extract;

import com.dorsatec.DocumentModel;

/**
 * Matches a document against the capture templates and extracts its index values.
 */
public interface TemplateService {
	/** the values of the first matching template, or ExtractionResults.NONE */
	ExtractionResults extract(DocumentModel doc);
}
