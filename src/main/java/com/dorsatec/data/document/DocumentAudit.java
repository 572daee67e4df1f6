/*
 * Records one history entry for a document: an audit type, free text, and who made it and when.
 * Both the document and the type are written through their join columns, so setDocument and
 * setAuditType decide what is stored. Entries compare newest first by creation date, with the id
 * as tie-breaker.
 */
package com.dorsatec.data.document;

import com.dorsatec.data.interceptors.Auditable;
import com.dorsatec.data.interceptors.AuditableCreatedBy;
import com.dorsatec.data.party.User;
import com.dorsatec.utils.Identifiable;

import javax.persistence.Column;
import javax.persistence.Entity;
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
 * An entry of a document's history. Sorted newest first.
 */
@Entity
@Table(name = "document_audit")
public class DocumentAudit implements Identifiable, Auditable, AuditableCreatedBy, Comparable<DocumentAudit>, Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long auditId;

    @ManyToOne
    @JoinColumn(name = "docId")
    private Document document;

    @ManyToOne
    @JoinColumn(name = "auditTypeId")
    private DocumentAuditType auditType;

    /**
     * TEXT column, so the entry text is not bound by the default string column length.
     */
    @Column(columnDefinition = "TEXT")
    private String audit;

    @ManyToOne
    @JoinColumn(name = "createdBy")
    private User createdBy;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createdDate;

    @Override
    public Serializable getId() {
        return auditId;
    }

    public long getAuditId() {
        return auditId;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public DocumentAuditType getAuditType() {
        return auditType;
    }

    public void setAuditType(DocumentAuditType auditType) {
        this.auditType = auditType;
    }

    public String getAudit() {
        return audit;
    }

    public void setAudit(String audit) {
        this.audit = audit;
    }

    @Override
    public User getCreatedBy() {
        return createdBy;
    }

    @Override
    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    @Override
    public Date getCreatedDate() {
        return createdDate;
    }

    @Override
    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    @Override
    public int compareTo(DocumentAudit o) {
        // Compares the other entry's date to this one, which reverses natural order so that later
        // dates sort first; if either date is null, the dates count as equal.
        int c = o.getCreatedDate() == null || createdDate == null ? 0 : o.getCreatedDate().compareTo(createdDate);
        // Ties fall back to the id, also descending: two entries with the same time and ids 3 and
        // 5 order as 5, then 3.
        return c != 0 ? c : Long.compare(o.getAuditId(), auditId);
    }

    @Override
    public String toString() {
        // Prints the type through its toString, which is its id: a type "X" with text "moved"
        // gives "X: moved", and a missing type prints "null".
        return auditType + ": " + audit;
    }
}
