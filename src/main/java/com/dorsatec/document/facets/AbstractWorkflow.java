package com.dorsatec.document.facets;

import com.dorsatec.DocumentModel;
import com.dorsatec.utils.Is;

import java.util.HashMap;
import java.util.Map;

/**
 * The Workflow methods built on completeTask(taskId, data) and on the current task id, which the
 * document keeps in its "workflow_id" index.
 */
public abstract class AbstractWorkflow implements Workflow {
	protected DocumentModel model;

	public void completeTask(Map<String, String> values) {
		completeTask(null, values);
	}

	public void completeTask() {
		completeTask(new HashMap<String, String>());
	}

	public void end() {
		setTaskId(null);
	}

	public boolean inTask(String taskId) {
		return taskId != null && taskId.equals(getCurrentTaskId());
	}

	public boolean inWorkflow() {
		return !Is.empty(getCurrentTaskId());
	}

	public String getCurrentTaskId() {
		return model.metadata().get("workflow_id");
	}
}
