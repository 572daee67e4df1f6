/*
 * Starts exactly one outgoing connection instead of ending the node, and audits that transition
 * only when auditOn is "start".
 */
package com.dorsatec.workflow;

import com.dorsatec.DocumentModel;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConditionalOnceNode extends ConditionalNode {
	/**
	 * Output goes to the WorkflowNode logger category, not this class's own.
	 */
	private static final Logger log = LoggerFactory.getLogger(WorkflowNode.class);

	/**
	 * Sends to lower label first match only.
	 */
	@Override
	public void start(DocumentModel doc) {
		log.debug("Starting {} on {}", this, doc);

		Map<String, String> data = new HashMap<>();

		// Labels compare as strings, so "10" sorts before "2". Each guard is tested with an empty
		// data map, and the search stops at the first hit. When nothing matches, nothing starts
		// and no audit is written.
		this.outgoing.stream().sorted((a, b) -> a.getLabel().compareTo(b.getLabel())).filter(node -> {
			return node.matches(doc, data);
		}).findFirst().ifPresent(node -> {
			node.start(doc);

			if ("start".equals(this.getAuditOn()))
				this.audit(doc);
		});
	}
}
