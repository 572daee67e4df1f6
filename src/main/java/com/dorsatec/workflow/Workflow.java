/*
 * Root of a workflow graph: it carries the name, version, date, events, validations and forms, and
 * its first outgoing edge leads into the node graph. start enters that edge unless it targets a
 * FormNode, and prettyPrint renders the graph from there as indented text.
 */
package com.dorsatec.workflow;

import com.dorsatec.DocumentModel;
import com.dorsatec.utils.collections.LinkedMapList;
import com.dorsatec.utils.collections.MapList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class Workflow extends WorkflowNode {
    public String version = "";
    public String date = "";

    MapList<String, EventNode> events = new LinkedMapList<>();
    private Map<String, String> validations = new HashMap<>();
    private Set<String> forms = new HashSet<>();
    private String name;

    @Override
    public void start(DocumentModel doc) {
        // Only the first outgoing edge is used, and an empty list throws.
        if (!(outgoing.get(0).getNode() instanceof FormNode)) {
            outgoing.get(0).start(doc);
        }
    }

    public String prettyPrint() {

        List<String> printed = new ArrayList<>();
        return indent(outgoing.get(0), 0, printed);
    }

    /**
     * Walks depth-first with five spaces per level. A node whose id was already printed is shown
     * again but its children are not, which stops cycles: for A to B to A the output is A, then B
     * at 5 spaces, then A at 10 spaces with no children.
     */
    private String indent(OutgoingNode node, int level, List<String> printed) {
        if (node == null || node.getNode() == null) {
            return StringUtils.repeat(" ", level * 5) + "NULL NODE" + "\n";
        }

        String s = StringUtils.repeat(" ", level * 5) + node.toString() + "\n";
        if (!printed.contains(node.getNode().id)) {
            printed.add(node.getNode().id);
            if (node != null && node.getNode() != null) {
                for (OutgoingNode child : node.getNode().getOutgoing()) {
                    s += indent(child, level + 1, printed);
                }
            }
        }
        return s;
    }

    public Map<String, String> getValidations() {
        return validations;
    }

    public Set<String> getForms() {
        return forms;
    }

    public MapList<String, EventNode> getEvents() {
        return events;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
