/*
 * Maps one row of system_audit, filled mostly through setters: the target is named by an entity
 * string and an entity id string, with an action, a description, host and hostname, the creating
 * user and a timestamp. Getters exist only for the id, description, host and hostname, so the
 * other values cannot be read back through this class.
 */
package com.dorsatec.data;

import com.dorsatec.data.party.User;
import com.dorsatec.utils.Identifiable;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import java.io.Serializable;
import java.util.Date;

/**
 * A record of an action on an entity or on the system.
 */
@Entity
@Table(name = "system_audit")
public class SystemAudit implements Identifiable, Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long auditId;

    private String entity;

    /**
     * Kept as text so ids of any key type, such as a long or a string, fit one column.
     */
    private String entityId;

    private String action;

    private String description;

    private String host;

    private String hostname;

    /**
     * Lazy, so loading an audit row reads only the createdBy column and does not load the User
     * until the relation is used.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "createdBy")
    private User createdBy;

    /**
     * TIMESTAMP keeps the time of day as well as the date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdDate;

    @Override
    public Serializable getId() {
        return auditId;
    }

    public Long getAuditId() {
        return auditId;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }
}
