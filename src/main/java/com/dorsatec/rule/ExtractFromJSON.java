/*
 * Maps JSON path expressions to metadata indexes. The constructor parses the jsonPaths property
 * into index-to-path pairs, and execute evaluates each path against the document's JSON and sets
 * the non-empty results as metadata in one call, without saving the document.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentModel;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.ValidationUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RuleDefinition(name="extractFromJSON", events={"Document.create","Document.update_json"}, multi = false)
public class ExtractFromJSON implements Rule {
	
	private static final Logger log = LoggerFactory.getLogger(ExtractFromJSON.class);
	
	private Map<String,String> paths = new ConcurrentHashMap<>();

	public ExtractFromJSON(Map<String,String> properties) {
		ValidationUtils.notNull(properties.get("jsonPaths"), "Must specify a list of JSON path expressions");
		// Entries are separated by newlines or ;; and each is split at its first =, so total=$.sum
		// gives index total and path $.sum; an entry with no = makes substring throw.
		for(String pair : properties.get("jsonPaths").split("\n|;;")) {
			String index = pair.split("=")[0];
			String path = pair.substring(index.length() + 1);
			paths.put(index, path);
		}
	}
	
	@Override
	public void execute(String event, DocumentModel doc, Map props) {
		Map<String,String> values = new HashMap<>();
		paths.forEach((index,path) -> {
			String val= doc.json().get(path);			
			log.debug("Extracting {} using {} = {}", index, path, val);
			// Empty results are left out of the map passed to set.
			if(!Is.empty(val)) values.put(index, val);
		});
		doc.metadata().set(values);
	}

}
