/*
 * Completes a workflow task on the document that triggered the rule, first logging at debug level
 * under the rule application's id.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentModel;
import com.dorsatec.data.RuleApplication;
import com.dorsatec.utils.Utils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RuleDefinition(name = "completeTask")
public class CompleteTaskRule implements Rule {

    private static final Logger log = LoggerFactory.getLogger(CompleteTaskRule.class);

    private String task;
    private RuleApplication application;

    /**
     * The "task" property may be absent, and execute handles that case.
     */
    public CompleteTaskRule(Map<String, String> properties, RuleApplication application) {
        this.task = properties.get("task");
        this.application = application;
    }

    @Override
    public void execute(String event, DocumentModel doc, Map props) {
        if (log.isDebugEnabled())
            log.debug("[{}] Completing task {}", application.getRuleApplicationId(), task);
        // An empty or null task name calls the unnamed completeTask(props). Any other value
        // completes that named task. In both cases props is passed through unchanged.
        if (Utils.isEmpty(task))
            doc.workflow().completeTask(props);
        else
            doc.workflow().completeTask(task, props);
    }

    @Override
    public String toString() {
        return "CompleteTask[" + task + "]";
    }
}
