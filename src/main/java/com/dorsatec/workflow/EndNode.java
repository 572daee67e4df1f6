/*
 * Terminal workflow node: starting it clears the document's parties, closes the history entry of
 * the current task and then ends the workflow.
 */
package com.dorsatec.workflow;

import com.dorsatec.DocumentModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndNode extends WorkflowNode {
	private static final Logger log = LoggerFactory.getLogger(EndNode.class);

	public EndNode(String id) {
		setId(id);
	}

	public boolean isTarget() {
		return false;
	}

	/**
	 * Ends workflow
	 */
	@Override
	public void start(DocumentModel doc) {
		log.debug("Ending workflow", this, doc);

		doc.parties().remove(doc.parties().getAll());
		// The current task id is read here, while the workflow is still running, before
		// workflow().end() is called.
		endHistory(doc, doc.workflow().getCurrentTaskId());

		doc.workflow().end();
	}
}
