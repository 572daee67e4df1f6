/*
 * Declares the workflow facet of a document. It reads and writes workflow properties singly or as
 * a map, starts and ends a workflow, and completes forms and tasks by cycle, by label or plainly.
 * It also queries and moves the current task, records a task's status, returns the current history
 * and reassigns the document from one username to another.
 */
package com.dorsatec.document.facets;

import com.dorsatec.Facet;
import com.dorsatec.data.WorkflowHistory;

import java.util.Map;

@Facet
public interface Workflow {
	public void set(String property, String value);

	public Object get(String property);

	public void set(Map<String, String> values);

	public Map<String, String> getAll();

	public void completeForm(String formName, Map<String, String> values);

	public void completeTask(String horizontalCycle, Map<String, String> values);

	public void completeTask(Map<String, String> values);
	
	public void completeTaskByLabel(String label, Map<String, String> values);

	public void completeTask();

	public void end();

	public void startWorkflow(String type);

	public boolean inTask(String taskId);

	public boolean inWorkflow();

	public String getCurrentTaskId();

	public String getCurrentTaskLabel();

	public void setTaskId(String targetTaskString);

	public void setStatus(String taskName, String status);
	
	public WorkflowHistory getCurrentHistory();

	void reassignDocToParties(String usernameSource, String usernameTarget);
}
