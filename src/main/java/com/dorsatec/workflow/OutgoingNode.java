/*
 * Directed connection from a source workflow node to a target node, with an optional label and
 * guard expression. matches decides whether the connection may be taken for a document plus
 * submitted data, and start hands the document to the target node.
 */
package com.dorsatec.workflow;

import com.dorsatec.DocumentModel;
import com.dorsatec.utils.CompositeListValueResolver;
import com.dorsatec.utils.Expression;
import com.dorsatec.utils.MapValueResolver;
import com.dorsatec.utils.ValueResolver;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutgoingNode {
	private static final Logger log = LoggerFactory.getLogger(OutgoingNode.class);

	private String label;
	private WorkflowNode node;
	private WorkflowNode source;
	private Expression expression;

	public OutgoingNode(WorkflowNode node, WorkflowNode source) {
		this(node, source, null, null);
	}

	public OutgoingNode(WorkflowNode node, WorkflowNode source, Expression<?> filterExpression) {
		this(node, source, filterExpression, null);
	}

	public OutgoingNode(WorkflowNode node, WorkflowNode source, Expression<?> filterExpression, String label) {
		this.node = node;
		this.source = source;
		this.label = label;
		this.expression = filterExpression;
	}

	public Expression<?> getExpression() {
		return this.expression;
	}

	public void setExpression(Expression<?> expression) {
		this.expression = expression;
	}

	public String getLabel() {
		return label;
	}

	public WorkflowNode getNode() {
		return node;
	}

	public boolean matches(DocumentModel doc, Map<String, String> data) {
		if (expression == null)
			return true;

		// The guard reads document values and submitted form data through one composite resolver.
		ValueResolver resolver = new CompositeListValueResolver(doc.getValueResolver(), new MapValueResolver(data));
		// A non-Boolean result throws ClassCastException here; a null result later counts as no
		// match, and a missing expression always matches.
		Boolean result = (Boolean) expression.run(resolver);

		// Trace level logs every test together with its data, while debug level logs only tests
		// that passed; both print the first eight characters of the source id.
		if (log.isTraceEnabled())
			log.trace("[{} -> {}] Testing ({})[{}]  = {}",
			    new Object[] { source.getId().substring(0, 8), node, expression, data, result });
		else if (log.isDebugEnabled() && Boolean.TRUE.equals(result))
			log.debug("[{}] Testing ({}) = {}",
			    new Object[] { source.getId().substring(0, 8), expression, result });

		return result != null && result;
	}

	public void start(DocumentModel doc) {
		node.start(doc);
	}

	public String toString() {
		if (expression == null)
			return node == null ? "NULL" : node.toString();

		return node.toString() + " (" + expression.toString() + ")";
	}
}
