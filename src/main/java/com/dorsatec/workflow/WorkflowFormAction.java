/*
 * Form action that moves a document from one workflow task to another. canExecute allows it only
 * while the document is in the source task, and when an expression is set, only if that expression
 * yields Boolean true. execute completes the current task toward the target using the request
 * parameters.
 */
package com.dorsatec.workflow;

import com.dorsatec.DocumentModel;
import com.dorsatec.action.ActionInterface;
import com.dorsatec.action.DocumentActionRestrictor;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.utils.Expression;
import com.dorsatec.web.ParamMap;

public class WorkflowFormAction implements ActionInterface, DocumentActionRestrictor {
    private String source;
    private String target;
    private String label;

    private Expression expression;

    public WorkflowFormAction(String source, String target, Expression<?> expression) {
        this.source = source;
        this.target = target;
        if (expression != null) {
            this.expression = expression;
        }
    }

    @Override
    public void execute() {
        DocumentModel doc = Kernel.get(DocumentModel.class);
        ParamMap params = Kernel.get(ParamMap.class);
        // docId is removed so it is not passed to completeTask with the other parameters.
        params.remove("docId");
        doc.workflow().completeTask(target, params);
    }

    @Override
    public boolean canExecute(DocumentModel doc, User user) {
        if (!doc.workflow().inTask(source)) {
            return false;
        }

        if (expression == null) {
            return true;
        }
        else {
            // A null or non-Boolean result denies the action.
            return Boolean.TRUE.equals(expression.run(doc.getValueResolver()));
        }
    }

    @Override
    public String toString() {
        return "FormAction[" + label + "]";
    }
}
