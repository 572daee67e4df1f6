/*
 * Maps one node kind, keyed by its own string id, to node_type with a containerOnly flag.
 */
package com.dorsatec.data.node;

import com.dorsatec.utils.Identifiable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import java.io.Serializable;

/**
 * Kind of node: FOLDER, DIVISION...
 */
@Entity
@Table(name = "node_type")
public class NodeType implements Identifiable, Serializable {

    /**
     * Not generated: the id has to be set, through the one-argument constructor, before saving.
     */
    @Id
    private String nodeTypeId;

    /**
     * Nodes of this type hold only other nodes, no documents.
     */
    private boolean containerOnly;

    /**
     * No-argument form that JPA needs to build loaded rows.
     */
    public NodeType() {
    }

    public NodeType(String nodeTypeId) {
        this.nodeTypeId = nodeTypeId;
    }

    @Override
    public Serializable getId() {
        return nodeTypeId;
    }

    public String getNodeTypeId() {
        return nodeTypeId;
    }

    public boolean isContainerOnly() {
        return containerOnly;
    }

    @Override
    public String toString() {
        return nodeTypeId;
    }
}
