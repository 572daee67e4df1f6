/*
 * Workflow node that passes straight through: starting it ends it at once with an empty data map.
 */
package com.dorsatec.workflow;

import com.dorsatec.DocumentModel;

import java.util.HashMap;

public class ConditionalNode extends WorkflowNode {

	/**
	 * Sends to all conditional matches.
	 */
	@Override
	public void start(DocumentModel doc) {
		super.end(doc, new HashMap<String, String>());
	}

}
