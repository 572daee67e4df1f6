/*
 * Deletes a document as soon as the rule fires, optionally bypassing the trash; the definition
 * marks the rule as multi = false.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentModel;
import com.dorsatec.SessionImpl;

import java.util.Map;

@RuleDefinition(name = "autoDelete", events = { "Document.create" }, multi = false)
public class AutoDeleteRule implements Rule {
	private boolean skipTrash;

	public AutoDeleteRule(Map<String, String> props) {
		// Only the exact string "true" enables skipping; anything else, including null, leaves it
		// false.
		skipTrash = "true".equals(props.get("skipTrash"));
	}

	@Override
	public void execute(String event, DocumentModel doc, Map props) {
		// The cast assumes the document's session is a SessionImpl, which offers the delete
		// overload taking the skipTrash flag.
		SessionImpl session = (SessionImpl) doc.getSession();
		session.delete(doc, skipTrash);
	}

	@Override
	public String toString() {
		return "AutoDelete[skipTrash=" + skipTrash + "]";
	}
}
