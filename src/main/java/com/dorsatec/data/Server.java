/*
 * Maps one row of server_node: a database-generated integer id and a hostname, which is also all
 * that toString prints.
 */
package com.dorsatec.data;

import com.dorsatec.utils.Identifiable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import java.io.Serializable;

/**
 * A server of the cluster, registered at start by its hostname.
 */
@Entity
@Table(name = "server_node")
public class Server implements Identifiable, Serializable {

    /**
     * Identity generation fills serverId only on insert, so getId returns null for a Server that
     * has not been saved yet.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer serverId;

    private String hostname;

    @Override
    public Serializable getId() {
        return serverId;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /**
     * equals and hashCode both hand off to EntityUtils; change them together so hash-based sets
     * and maps agree with equality.
     */
    @Override
    public boolean equals(Object o) {
        return EntityUtils.sameEntity(this, o);
    }

    @Override
    public int hashCode() {
        return EntityUtils.hash(this);
    }

    @Override
    public String toString() {
        return hostname;
    }
}
