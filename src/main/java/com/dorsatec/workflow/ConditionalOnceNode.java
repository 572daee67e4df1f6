/*
 * A conditional workflow node that forwards a document to at most one outgoing edge when it
 * starts. It picks the first matching edge in label order, with unlabelled edges last. It audits
 * at start only when a match was found and audit-on is "start".
 */
package com.dorsatec.workflow;

import com.dorsatec.DocumentModel;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConditionalOnceNode extends ConditionalNode {
	private static final Logger log = LoggerFactory.getLogger(WorkflowNode.class);

	/**
	 * Sends to lower label first match only; edges without a label come after the labelled ones.
	 */
	@Override
	public void start(DocumentModel doc) {
		log.debug("Starting {} on {}", this, doc);

		// A fresh data map is made for each start and shared by every edge's match check.
		Map<String, String> data = new HashMap<>();

		// Labels "b", null and "a" are checked in the order a, b, null; findFirst stops at the
		// first match, so later edges are never tested.
		this.outgoing.stream().sorted(Comparator.comparing(OutgoingNode::getLabel, Comparator.nullsLast(Comparator.naturalOrder()))).filter(node -> {
			return node.matches(doc, data);
		}).findFirst().ifPresent(node -> {
			node.start(doc);

			if ("start".equals(this.getAuditOn()))
				this.audit(doc);
		});
	}
}
