package com.dorsatec.workflow;

import com.dorsatec.DocumentModel;
import com.dorsatec.Session;
import com.dorsatec.node.IndexField;
import com.dorsatec.utils.FileObject;
import com.google.common.collect.ListMultimap;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Reads the workflows kept as System/workflow/&lt;name&gt;.xml and drives documents through their
 * nodes.
 */
public interface WorkflowEngine {

	void startWorkflow(DocumentModel doc, String workflowName);

	/**
	 * Ends the given node (the current task, or a form, event or timer leaving it) with the given
	 * values, so the document moves on along every matching edge.
	 */
	void completeTask(DocumentModel doc, String taskId, Map<String, String> data);

	/**
	 * The node of that id in any loaded workflow, or null.
	 */
	WorkflowNode getWorkflowNode(String nodeId);

	/**
	 * The forms that leave the task, by form name and by label; each value is
	 * "formId&lt;-taskId".
	 */
	ListMultimap<String, String> getFormsByTask(String taskId);

	/**
	 * The fields of every form of the workflow.
	 */
	List<IndexField> getIndexesForWorkflow(String workflowName);

	Workflow parseWorkflow(String name, InputStream xml);

	/**
	 * Imports &lt;filename&gt;.xml from an unpacked workflow archive, with the forms (*.yml) beside it.
	 */
	void importWorkflow(String filename, File dir);

	/**
	 * A zip named &lt;name&gt;.zip holding the workflow's xml and its forms, as importWorkflow reads it.
	 */
	FileObject export(Session session, String workflowName);
}
