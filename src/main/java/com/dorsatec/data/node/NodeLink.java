/*
 * Maps a stored query text to the node where its results are listed, in node_link.
 */
package com.dorsatec.data.node;

import com.dorsatec.utils.Identifiable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import java.io.Serializable;

/**
 * A query whose documents are shown in a node as if filed there.
 */
@Entity
@Table(name = "node_link")
public class NodeLink implements Identifiable, Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer nodeLinkId;

    /**
     * Owning side of Node.links: the nodeId column is written from here.
     */
    @ManyToOne
    @JoinColumn(name = "nodeId")
    private Node node;

    @Column(columnDefinition = "TEXT")
    private String query;

    @Override
    public Serializable getId() {
        return nodeLinkId;
    }

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public String toString() {
        // Shows the node's full path and the query; a null node prints as "null".
        return node + ": " + query;
    }
}
