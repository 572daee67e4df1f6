/*
 * Applies a named-group regular expression to one metadata value, the one named by the index
 * property, and writes each named group of the first match back as metadata under the group's
 * name. The pattern is compiled once at construction. execute returns early for an empty source
 * value and otherwise saves, even when nothing matched.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentModel;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.ValidationUtils;
import com.google.code.regex.NamedMatcher;
import com.google.code.regex.NamedPattern;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses a regular expression to extract values from an index
 */
@RuleDefinition(name = "extractFromIndex", events = "Document.create", async = false)
public class ExtractFromIndexRule implements Rule {

	private static final Logger log = LoggerFactory.getLogger(ExtractFromFilenameRule.class);

	private NamedPattern pattern;
	private String index;
	
	public ExtractFromIndexRule(Map<String,String> properties) {
		String regex = properties.get("regex");
		index = properties.get("index");
		ValidationUtils.notNull(regex, "Must specify an expression");
		try {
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
		String value = doc.metadata().get(index);
		// An empty source value returns before save, so such documents are left untouched.
		if(Utils.isEmpty(value)) {
			log.debug(index + " is empty");
			return;
		}
		// Example: with index ref holding PO-5521 and regex PO-(?<po>\d+), find sets metadata po
		// to 5521.
		NamedMatcher matcher = pattern.matcher(value);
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
		return "ExtractFromIndex[" + index + "]";
	}
	
}
