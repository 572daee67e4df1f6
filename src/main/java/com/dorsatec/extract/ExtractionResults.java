package com.dorsatec.extract;

import java.util.Map;

/**
 * The index values a capture template extracted from a document, and the template's name. NONE: no template matched.
 */
public class ExtractionResults {
	public static final ExtractionResults NONE = new ExtractionResults();

	public Map<String, String> indexes;
	public String template;
}
