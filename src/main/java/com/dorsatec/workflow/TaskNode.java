/*
 * Workflow node for a labelled task that waits to be completed. start closes the previous task's
 * history, removes every party when file is true, runs the base start and opens a history entry
 * with no allocation; end closes that entry.
 */
package com.dorsatec.workflow;

import com.dorsatec.DocumentModel;

import java.util.Map;

public class TaskNode extends WorkflowNode {
    private String label;
    private Boolean file;

    public Boolean getFile() {
        return file;
    }

    public void setFile(Boolean file) {
        this.file = file;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public void start(DocumentModel doc) {
        if (doc.workflow().inWorkflow()) {
            endHistory(doc, doc.workflow().getCurrentTaskId());
        }

        // Only an explicit true clears the parties; null or false keeps them.
        if (Boolean.TRUE.equals(file)) {
            doc.parties().remove(doc.parties().getAll());
        }

        super.start(doc);

        createHistory(doc, null);
    }

    @Override
    public void end(DocumentModel doc, Map<String, String> data) {
        super.end(doc, data);
        endHistory(doc, id);
    }

    @Override
    public String toString() {
        return "TaskNode[" + getId().substring(0, 8) + "," + label + ",file=" + file + "]";
    }
}
