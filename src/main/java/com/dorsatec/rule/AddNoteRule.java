/*
 * Appends a note to a document when the rule fires, with the configured note text interpolated
 * against that document's values.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentModel;
import com.dorsatec.utils.ExpressionUtils;

import java.util.Map;

import org.hibernate.validator.constraints.NotEmpty;

@RuleDefinition(name = "addNote")
public class AddNoteRule implements Rule {
	@NotEmpty
	private String note;

	public AddNoteRule(Map<String, String> properties) {
		note = properties.get("note");
	}

	@Override
	public void execute(String event, DocumentModel doc, Map props) {
		// The template is resolved for each document at execution time, not when the rule is
		// built.
		doc.notes().add(ExpressionUtils.interpolate(note, doc.getValueResolver()));
	}

	@Override
	public String toString() {
		return "AddNote[" + note + "]";
	}
}
