/*
 * Maps a kind of document history entry: a string id assigned by the caller, not generated, and a
 * description.
 */
package com.dorsatec.data.document;

import com.dorsatec.utils.Identifiable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import java.io.Serializable;

@Entity
@Table(name = "document_audit_type")
public class DocumentAuditType implements Identifiable, Serializable {

    @Id
    private String auditTypeId;

    private String description;

    /**
     * No-argument constructor that JPA requires to instantiate loaded rows.
     */
    public DocumentAuditType() {
    }

    public DocumentAuditType(String auditTypeId, String description) {
        this.auditTypeId = auditTypeId;
        this.description = description;
    }

    @Override
    public Serializable getId() {
        return auditTypeId;
    }

    public String getAuditTypeId() {
        return auditTypeId;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // Shows the id, which DocumentAudit's toString prints before each entry.
        return auditTypeId;
    }
}
