/*
 * Workflow node bound to a named event, with an async flag and an optional expression. Starting it
 * does nothing, so it takes part only through code that reads these fields.
 */
package com.dorsatec.workflow;

import com.dorsatec.DocumentModel;
import com.dorsatec.utils.Expression;

public class EventNode extends WorkflowNode {
	boolean _linked = false;
	private String event;
	private boolean async;
	private Expression<?> expression;

	public EventNode(String id, String event, boolean async) {
		this.event = event;
		this.id = id;
		this.async = async;
	}

	public Expression<?> getExpression() {
		return this.expression;
	}

	public void setExpression(Expression<?> expression) {
		this.expression = expression;
	}

	public boolean isAsync() {
		return async;
	}

	@Override
	public void start(DocumentModel doc) {

	}

	/**
	 * Shows the first eight characters of the id, so an id shorter than eight characters throws
	 * StringIndexOutOfBoundsException; the expression source is appended only when present.
	 */
	public String toString() {
		return "Event[" + this.getId().substring(0, 8) + "," + this.event + "] "
				+ ((this.expression != null && this.expression.getSource() != null) ? this.expression.getSource() : "");
	}

	public String getEvent() {
		return this.event;
	}

	public void setEvent(String event) {
		this.event = event;
	}
}
