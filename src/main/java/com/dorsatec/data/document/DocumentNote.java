/*
 * Maps one note on a document to document_note, with its text, visibility level, creator and
 * creation time. The note points at its document through docId, the same column Document.notes
 * reads to list notes. clone gives an unsaved copy for another document, and getOwner reads
 * through to the document's owner.
 */
package com.dorsatec.data.document;

import com.dorsatec.data.interceptors.Auditable;
import com.dorsatec.data.interceptors.AuditableCreatedBy;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.marshal.Inline;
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

@Entity
@Table(name = "document_note")
public class DocumentNote implements Identifiable, Auditable, AuditableCreatedBy, Cloneable, Serializable {

    /**
     * 0 until the database assigns it on insert; clone resets a copy to that value.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long noteId;

    /** Written as its id: inline it would bring the document's notes of every level with it. */
    @ManyToOne
    @JoinColumn(name = "docId")
    @Inline(false)
    private Document document;

    @Column(columnDefinition = "TEXT")
    private String note;

    /**
     * The written column; visibility below reads the same column on load, and setVisibility keeps
     * the two in step.
     */
    private Integer visibilityId;

    @ManyToOne
    @JoinColumn(name = "visibilityId", insertable = false, updatable = false)
    private DocumentVisibility visibility;

    @ManyToOne
    @JoinColumn(name = "createdBy")
    private User createdBy;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createdDate;

    @Override
    public Serializable getId() {
        return noteId;
    }

    public long getNoteId() {
        return noteId;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public DocumentVisibility getVisibility() {
        return visibility;
    }

    public void setVisibility(DocumentVisibility visibility) {
        this.visibility = visibility;
        this.visibilityId = visibility == null ? null : visibility.getVisibilityId();
    }

    public Integer getVisibilityId() {
        return visibilityId;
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
     * The owner of the note's document.
     */
    public User getOwner() {
        // Returns null when the note has no document yet, as for a fresh clone.
        return document == null ? null : document.getOwner();
    }

    /**
     * An unsaved copy, to be added to another document.
     */
    @Override
    public DocumentNote clone() {
        try {
            // Object.clone copies fields shallowly: the note text, visibility, creator and
            // createdDate are the same objects as in the source note.
            DocumentNote clone = (DocumentNote) super.clone();
            clone.noteId = 0;
            // Detached from the source document; setDocument has to be called before saving, or
            // docId is written as null.
            clone.document = null;
            return clone;
        } catch (CloneNotSupportedException e) {
            // Cannot happen because the class implements Cloneable; it is wrapped as unchecked so
            // callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // The note text itself, null if none was set.
        return note;
    }
}
