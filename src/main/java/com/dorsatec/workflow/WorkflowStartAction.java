/*
 * Creates a new document and runs the first form task of a named workflow on it, taking request
 * values from the kernel's ParamMap; the constructor copies the form node's id as the task to
 * complete and its node path expression as the folder.
 */
package com.dorsatec.workflow;

import com.dorsatec.DocumentModel;
import com.dorsatec.Session;
import com.dorsatec.action.ActionResponseInterface;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.web.ParamMap;

public class WorkflowStartAction implements ActionResponseInterface {

	private String task;
	private String node;
	private String workflowName;
	private String label;
	private String source = "start workflow";
	private String target;
	
	public WorkflowStartAction(String workflowName, FormNode node) {
		this.workflowName = workflowName;
		this.task = node.getId();
		target = node.getId();
		this.node = node.getNode();
	}
	
	@Override
	public Object execute() {
		ParamMap params = Kernel.get(ParamMap.class);
		// Default folder is "Workflow/" plus the workflow name, e.g. "Leave" gives
		// "Workflow/Leave"; a non-empty node expression replaces it after interpolation with the
		// request parameters.
		String nodePath = (String) ("Workflow/" + workflowName);

		if (!Utils.isEmpty(node)) {
			nodePath = ExpressionUtils.interpolate(node, params);
		}

		DocumentModel doc = Kernel.get(Session.class).createDocument(nodePath, (String) Utils.def((String) params.get("filename"), workflowName));
		// The workflow is started before the task is completed with the request parameters, and
		// the document is saved once after both.
		doc.workflow().startWorkflow(workflowName);
		doc.workflow().completeTask(task, params);
		doc.save();
		
		return doc.getDoc();
	}
	
	@Override
	public String toString() {
		return "FormStartAction[" + label + "]";
	}
}
