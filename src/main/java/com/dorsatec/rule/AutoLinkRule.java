/*
 * Links a document to every document returned by a configured query, run when the document is
 * created or its index is updated.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentModel;
import com.dorsatec.Session;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.ValidationException;

import java.util.Map;

import org.hibernate.validator.constraints.NotEmpty;

/** Given a query automatically links the document to the documents matching the query */
@RuleDefinition(name = "autoLink", events = { "Document.create", "Document.update_index" })
public class AutoLinkRule implements Rule {
	@NotEmpty
	private String query;

	public AutoLinkRule(Map<String, String> properties) {
		query = properties.get("query");
		// The query template is checked once at build time, so a malformed expression fails when
		// the rule is configured rather than on each event.
		if (!ExpressionUtils.validate(query))
			throw new ValidationException("Invalid Expression: " + query);
	}

	@Override
	public void execute(String event, DocumentModel doc, Map props) {
		Session s = Kernel.get(Session.class);
		// The query is interpolated against this document, so it can select related documents by
		// the document's own values.
		String q = doc.interpolateQuery(query);
		// The contains check stops repeated events from adding the same link twice.
		for (DocumentModel to : s.query(q))
			if (!doc.links().contains(to))
				doc.links().add(to);
	}

	@Override
	public String toString() {
		return "AutoLink[" + query + "]";
	}
}
