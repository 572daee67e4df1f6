/*
 * Persists one version of a document: a version label of up to 32 characters, a comment, a title
 * and subject, and who created it and when. As with attachments, docId is the written column and
 * the document relation only reads it. clone() gives an unsaved copy that keeps every field except
 * the id and the loaded document.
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
 * A stored version of a document's content ("0.1", "1.0"...).
 */
@Entity
@Table(name = "document_version")
public class DocumentVersion implements Identifiable, Auditable, AuditableCreatedBy, Cloneable, Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long versionId;

    /**
     * Written foreign key; set this, not the relation, to choose the document.
     */
    private long docId;

    /**
     * Shares docId's column without writing it, so JPA fills it only when the version is read.
     */
    @ManyToOne
    @JoinColumn(name = "docId", insertable = false, updatable = false)
    private Document document;

    /**
     * The label, such as "0.1" or "1.0"; values longer than 32 characters do not fit the column.
     */
    @Column(length = 32)
    private String version;

    /**
     * TEXT column, so long comments are not cut to a plain string length.
     */
    @Column(columnDefinition = "TEXT")
    private String comment;

    private String title;

    private String subject;

    @ManyToOne
    @JoinColumn(name = "createdBy")
    private User createdBy;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createdDate;

    @Override
    public Serializable getId() {
        return versionId;
    }

    public long getVersionId() {
        return versionId;
    }

    public long getDocId() {
        return docId;
    }

    public void setDocId(long docId) {
        this.docId = docId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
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

    /**
     * An unsaved copy, to be added to another document.
     */
    @Override
    public DocumentVersion clone() {
        try {
            // Shallow copy: the creator and the Date object are shared with the original.
            DocumentVersion clone = (DocumentVersion) super.clone();
            // Dropping the id and the document keeps docId, so callers retarget the copy with
            // setDocId.
            clone.versionId = 0;
            clone.document = null;
            return clone;
        } catch (CloneNotSupportedException e) {
            // Never thrown, because the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return version;
    }
}
