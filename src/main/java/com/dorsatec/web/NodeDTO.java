package com.dorsatec.web;

import com.dorsatec.data.node.Node;

import java.util.List;

/**
 * A folder of the folder tree: its id, its name as text, whether it can be picked, and its
 * sub folders (null until some are added).
 */
public class NodeDTO {

    private Object id;
    private String text;
    private boolean selectable;
    private List<NodeDTO> children;

    public NodeDTO() {
    }

    public NodeDTO(Node node) {
        this.id = node.getNodeId();
        this.text = node.getName();
    }

    public Object getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public List<NodeDTO> getChildren() {
        return children;
    }

    public void setChildren(List<NodeDTO> children) {
        this.children = children;
    }
}
