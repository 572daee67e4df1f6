/*
 * Runs a named-group regular expression over a document's filename on Document.new and copies each
 * named group of the first match into metadata under the group's name. The pattern is compiled
 * once in the constructor and reused for every document, and execute saves the document whether or
 * not anything matched.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentModel;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.ValidationUtils;
import com.google.code.regex.NamedMatcher;
import com.google.code.regex.NamedPattern;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses a regular expression to extract values from the filename
 */
@RuleDefinition(name = "extractFromFilename", events = "Document.new", async = false, multi = false)
public class ExtractFromFilenameRule implements Rule {

	private static final Logger log = LoggerFactory.getLogger(ExtractFromFilenameRule.class);

	private NamedPattern pattern;
	
	public ExtractFromFilenameRule(Map<String,String> properties) {
		String regex = properties.get("regex");
		ValidationUtils.notNull(regex, "Must specify an expression");
		try {
			// Whitespace around the expression is trimmed; a compile failure is logged at debug
			// with its cause and rethrown as a ValidationException naming the raw regex.
			pattern = NamedPattern.compile(regex.trim());
		} catch(Exception e) {
			log.debug("Regex compilation error: " + regex, e);
			throw new ValidationException("Invalid regex: " + regex);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void execute(String event, DocumentModel doc, Map props) {
		if(pattern == null) return;
		NamedMatcher matcher = pattern.matcher(doc.getFilename());
		// find accepts a match anywhere in the name: with inv(?<num>\d+), the name scan_inv123.pdf
		// sets num to 123.
		if(matcher.find()) {
			Map<String,String> groups = matcher.namedGroups();
			for(String group : groups.keySet()) {
				doc.metadata().set(group, groups.get(group));
			}
		}
		doc.save();
	}
	
	@Override
	public String toString() {
		return "ExtractFromFilename[]";
	}
	
}
