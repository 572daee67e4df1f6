/*
 * Entry node: on start it audits when auditing is set to "end", then starts each outgoing edge
 * whose condition matches the document, skipping edges that lead to a FormNode.
 */
package com.dorsatec.workflow;

import com.dorsatec.DocumentModel;

import java.util.HashMap;

public class StartNode extends WorkflowNode {
    public StartNode(String id) {
        setId(id);
    }

    @Override
    public void start(DocumentModel doc) {
        if ("end".equals(getAuditOn())) {
            audit(doc);
        }

        for (OutgoingNode node : outgoing) {
            if (node.getNode() instanceof FormNode) {
                continue;
            }
            // Conditions are checked against empty data, and several matching edges all start.
            if (node.matches(doc, new HashMap<String, String>())) {
                node.start(doc);
            }
        }
    }

    @Override
    public String toString() {
        return "Start[" + getId().substring(0, 8) + "]";
    }
}
