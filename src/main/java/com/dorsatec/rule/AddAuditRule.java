/*
 * Records an audit entry on a document each time the rule fires. The audit type and description
 * come from the rule's configured properties.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentModel;
import com.dorsatec.utils.ExpressionUtils;

import java.util.Map;

import org.hibernate.validator.constraints.NotEmpty;

/*
 * Rule that adds an audit trail entry.
 */
@RuleDefinition(name = "addAudit", async = false)
public class AddAuditRule implements Rule {
	@NotEmpty
	private String audit;

	private String description;

	/**
	 * Stores the raw templates only; interpolation waits until execute, so each document gets its
	 * own values.
	 */
	public AddAuditRule(Map<String, String> properties) {
		audit = properties.get("audit");
		description = properties.get("description");
	}

	@Override
	public void execute(String event, DocumentModel doc, Map props) {
		// Both strings are interpolated with the document's value resolver just before the entry
		// is added.
		doc.audits().add(ExpressionUtils.interpolate(audit, doc.getValueResolver()), ExpressionUtils.interpolate(description, doc.getValueResolver()));
	}

	@Override
	public String toString() {
		return "AddAudit[" + audit + "]";
	}
}
