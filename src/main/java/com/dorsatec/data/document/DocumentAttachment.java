/*
 * Persists a file attached to a document: its name, description, byte size, and who added it and
 * when. The owning document is stored through the plain docId column, while the document relation
 * only reads that same column, so setDocId is what links an attachment. clone() yields a copy with
 * no id and no loaded document but the same docId, which the caller resets before saving the copy
 * under another document.
 */
package com.dorsatec.data.document;

import com.dorsatec.data.interceptors.Auditable;
import com.dorsatec.data.interceptors.AuditableCreatedBy;
import com.dorsatec.data.party.User;
import com.dorsatec.utils.Identifiable;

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

@Entity
@Table(name = "document_attachment")
public class DocumentAttachment implements Identifiable, Auditable, AuditableCreatedBy, Cloneable, Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long attachmentId;

    /**
     * The written foreign key; the document relation below shares this column but never writes it.
     */
    private long docId;

    /**
     * Read-only view of the docId column; assigning docId through setDocId leaves this field as it
     * was.
     */
    @ManyToOne
    @JoinColumn(name = "docId", insertable = false, updatable = false)
    private Document document;

    private String filename;

    private String description;

    private long size;

    @ManyToOne
    @JoinColumn(name = "createdBy")
    private User createdBy;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createdDate;

    @Override
    public Serializable getId() {
        return attachmentId;
    }

    public long getAttachmentId() {
        return attachmentId;
    }

    public long getDocId() {
        return docId;
    }

    public void setDocId(long docId) {
        this.docId = docId;
    }

    public Document getDocument() {
        return document;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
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
    public DocumentAttachment clone() {
        try {
            // Object.clone makes a shallow copy, so the copy shares the same User and Date objects
            // as the original.
            DocumentAttachment clone = (DocumentAttachment) super.clone();
            // Zeroing the id keeps the copy from carrying the original's key; filename, size and
            // docId are kept.
            clone.attachmentId = 0;
            clone.document = null;
            return clone;
        } catch (CloneNotSupportedException e) {
            // Cannot occur, because the class implements Cloneable; it is wrapped as unchecked so
            // clone() declares no exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return filename;
    }
}
