/*
 * Implements the workflow facet for a remotely held document. Supported calls become HTTP requests
 * on the model's session, against workflow and action endpoints keyed by the document id. Task
 * completion, current-task label lookup, workflow start (through model allocation) and
 * reassignment do work. The status, history, task-id and variable accessors throw through
 * notSupported. The constructor needs a model whose session is a RemoteSessionImpl, or the cast
 * fails.
 */
package com.dorsatec.remote;

import com.dorsatec.data.WorkflowHistory;
import com.dorsatec.document.facets.AbstractWorkflow;
import com.dorsatec.utils.JSON;

import java.util.HashMap;
import java.util.Map;

public class RemoteWorkflowImpl extends AbstractWorkflow {
	
	private RemoteSessionImpl session;

	public RemoteWorkflowImpl(RemoteDocumentModel model) {
		this.model = model;
		this.session = (RemoteSessionImpl) model.getSession();
	}

	@Override
	public void completeTask(String taskId, Map<String, String> data) {
		// The posted data goes to an endpoint named by the document id, not the task id, and the
		// response is closed at once because only the side effect is needed.
		session.post("/workflow/completeTask/" + model.getDocId(), data).execute().close();
	}

	@Override
	public void completeTaskByLabel(String label, Map<String, String> data) {
		session.post("/workflow/completeTask/" + model.getDocId(), data).execute().close();
	}

	@Override
	public void startWorkflow(String workflow) {
		// No request is sent here; starting is left to the model's allocate with the workflow
		// name.
		model.allocate(workflow);
	}

	@Override
	public String getCurrentTaskLabel() {
		// Two steps: the current task id gives the node, and the node's JSON gives its "label", or
		// null if the key is absent.
		String json = session.get("/workflow/nodeById/" + getCurrentTaskId()).execute().getString();
		JSON j = new JSON(json);
		return (String) j.get("label");
	}

	@Override
	public void completeForm(String formName, Map<String, String> data) {
	}

	@Override
	public void setStatus(String index, String value) {
		notSupported();
	}

	@Override
	public void setTaskId(String taskId) {
		notSupported();
	}

	@Override
	public WorkflowHistory getCurrentHistory() {
		return notSupported();
	}

	@Override
	public void set(String name, String value) {
		notSupported();
	}

	@Override
	public Object get(String name) {
		return notSupported();
	}

	@Override
	public void set(Map<String, String> map) {
		notSupported();
	}

	@Override
	public Map<String, String> getAll() {
		return notSupported();
	}
	
	@Override
	public void reassignDocToParties(String parties, String instruction) {
		Map<String, String> params = new HashMap<>();
		// The id travels as a decimal string alongside the other form parameters.
		params.put("docId", Long.toString(model.getDocId()));
		params.put("instruction", instruction);
		params.put("parties", parties);
		
		session.post("/action/execute/reassign", params).execute();
	}

	<T> T notSupported() {
		// The generic return type lets any method write return notSupported(); the method always
		// throws, so no value is ever produced.
		throw new IllegalStateException("Not Supported");
	}

	
}
