/*
 * Moves a document into a node whose path is interpolated from the document, creating that node
 * first if needed, and then saves the document.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentModel;
import com.dorsatec.utils.ExpressionUtils;

import java.util.Map;

import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RuleDefinition(name = "autoMove", events = { "Document.create" }, multi = false)
public class AutoMoveRule implements Rule {
	private static final Logger log = LoggerFactory.getLogger(AutoMoveRule.class);
	@NotEmpty
	private String to;

	public AutoMoveRule(Map<String, String> props) {
		to = props.get("to");
	}

	@Override
	public void execute(String event, DocumentModel doc, Map props) {
		// this can be called from Scheduled doc new or scheduled doc create event
		// the default create is not supported from here
		if (event.equals("Document.create") && !props.containsKey("scheduled") && !props.containsKey("bulk")) {
			log.error("autoMove rule on Document.create is not supported use Document.new instead ");
		}
		String node = ExpressionUtils.interpolate(to, doc.getValueResolver());
		// createOrGetNode makes sure the destination exists before moveTo, so a path like
		// /clients/${id} also works for the first document in it.
		doc.getSession().createOrGetNode(node);
		doc.moveTo(node);
		doc.save();
	}

	@Override
	public String toString() {
		return "AutoMove[" + to + "]";
	}
}
