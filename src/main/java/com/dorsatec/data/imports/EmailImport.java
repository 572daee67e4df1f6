/*
 * Joins one server and one node through the serverId and nodeId columns, both written by their
 * setters, under a generated Integer id.
 */
package com.dorsatec.data.imports;

import com.dorsatec.data.Audit;
import com.dorsatec.data.Server;
import com.dorsatec.data.node.Node;
import com.dorsatec.utils.Identifiable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import java.io.Serializable;

/**
 * Mail imported into a node by one server.
 */
@Entity
@Table(name = "email_import")
@Audit
public class EmailImport implements Identifiable, Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    /**
     * Many rows may reference the same server.
     */
    @ManyToOne
    @JoinColumn(name = "serverId")
    private Server server;

    /**
     * Also many-to-one: imports from several servers may target one node.
     */
    @ManyToOne
    @JoinColumn(name = "nodeId")
    private Node node;

    @Override
    public Serializable getId() {
        // Null until the row is saved, since the id is boxed and generated.
        return id;
    }

    public Server getServer() {
        return server;
    }

    public void setServer(Server server) {
        this.server = server;
    }

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }
}
