/*
 * Completes a workflow task on the current document when the action runs, and saves that document.
 * The document and request parameters come from the Kernel rather than from arguments. An optional
 * expression decides whether the action is offered for a given document.
 */
package com.dorsatec.workflow;

import com.dorsatec.DocumentModel;
import com.dorsatec.action.ActionResponseInterface;
import com.dorsatec.action.DocumentActionRestrictor;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.utils.Expression;
import com.dorsatec.web.ParamMap;

public class WorkflowTriggerAction implements ActionResponseInterface, DocumentActionRestrictor {

	private String task;
	private String node;
	private String workflowName;
	private String label;
	private String source = "start workflow";
	private String target;
	private Expression expression;
	
	/**
	 * Both task and target take the form node's id, so the task completed later is the node this
	 * action was built from.
	 */
	public WorkflowTriggerAction(String workflowName, FormNode node, Expression<?> expression) {
		this.workflowName = workflowName;
		this.task = node.getId();
		target = node.getId();
		this.node = node.getNode();
		if (expression != null) {
			this.expression = expression;
		}
	}
	
	@Override
	public Object execute() {
		ParamMap params = Kernel.get(ParamMap.class);
		// The document the action runs on (one of a comma list of docIds).
		DocumentModel doc = Kernel.get(DocumentModel.class);
		doc.workflow().completeTask(task, params);
		doc.save();
		
		return doc.getDoc();
	}
	
	@Override
	public String toString() {
		return "FormTriggerAction[" + label + "]";
	}

	@Override
	public boolean canExecute(DocumentModel doc, User user) {
		// No expression means the action is always allowed.
		if (expression == null) {
			return true;
		}
		// Only a result equal to Boolean.TRUE allows the action, so null or any non-Boolean result
		// denies it.
		return Boolean.TRUE.equals(expression.run(doc.getValueResolver()));
	}
	
}
