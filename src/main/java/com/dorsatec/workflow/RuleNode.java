/*
 * Workflow node that runs its rule against the document with the "Document.update" event and an
 * empty parameter map, then ends itself at once with empty data, so it never waits for user input.
 */
package com.dorsatec.workflow;

import com.dorsatec.DocumentModel;
import com.dorsatec.rule.Rule;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleNode extends WorkflowNode {
    private static final Logger log = LoggerFactory.getLogger(RuleNode.class);

    private Rule rule;

    public Rule getRule() {
        return rule;
    }

    public void setRule(Rule rule) {
        this.rule = rule;
    }

    public RuleNode rule(Rule rule) {
        setRule(rule);
        return this;
    }

    @Override
    public void start(DocumentModel doc) {
        // The rule runs before end, so its document changes are in place when the workflow moves
        // on.
        rule.execute("Document.update", doc, new HashMap<String, Object>());
        end(doc, new HashMap<String, String>());
    }

    @Override
    public void log(DocumentModel doc) {
        if (log.isDebugEnabled()) {
            log.debug("{} on {} [{}]", rule, doc, getId().substring(0, 8));
        }
    }

    @Override
    public String toString() {
        return "RuleNode[" + getId().substring(0, 8) + "," + rule.toString() + "]";
    }
}
