/*
 * Maps a document row and its child tables to one entity. Several references are mapped twice: an
 * id column that is the one written, and a read-only relation on the same column that Hibernate
 * fills on load. The setters that take an object keep both in step. Indexes, attachments and
 * versions load with the document in separate selects, while allocations, audits, notes and links
 * load on first access.
 */
package com.dorsatec.data.document;

import com.dorsatec.data.Form;
import com.dorsatec.data.EntityUtils;
import com.dorsatec.data.Securable;
import com.dorsatec.data.interceptors.Auditable;
import com.dorsatec.data.interceptors.AuditableCreatedBy;
import com.dorsatec.data.interceptors.AuditableModified;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.party.Group;
import com.dorsatec.data.party.User;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A document: its metadata, indexes and the lists of its allocations, audits, notes, attachments,
 * versions and links. Children are inserted on their own and then added to these lists.
 */
@Entity
@Table(name = "document")
public class Document implements Securable, Auditable, AuditableCreatedBy, AuditableModified, Serializable {

    /**
     * Primitive, so it is 0 until the database assigns it on insert; getId boxes it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long docId;

    private String filename;

    private String title;

    private String subject;

    /**
     * Stored as the constant's name in at most 16 characters, so renaming a DocumentStatus
     * constant leaves existing rows unreadable, and every name must fit the column.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    private DocumentStatus status;

    /**
     * The written node column; node below reads the same column and is never written, so the node
     * changes only through setNode.
     */
    private Integer nodeId;

    @ManyToOne
    @JoinColumn(name = "nodeId", insertable = false, updatable = false)
    private Node node;

    /**
     * Kept apart from node: setNode does not touch it, so moving a document leaves the path as it
     * was unless it is set too.
     */
    @Column(length = 1024)
    private String nodePath;

    private Integer visibilityId;

    @ManyToOne
    @JoinColumn(name = "visibilityId", insertable = false, updatable = false)
    private DocumentVisibility visibility;

    private Integer formId;

    @ManyToOne
    @JoinColumn(name = "formId", insertable = false, updatable = false)
    private Form form;

    private String contentProfileId;

    @ManyToOne
    @JoinColumn(name = "contentProfileId", insertable = false, updatable = false)
    private Profile contentProfile;

    private String imageProfileId;

    @ManyToOne
    @JoinColumn(name = "imageProfileId", insertable = false, updatable = false)
    private Profile imageProfile;

    @ManyToOne
    @JoinColumn(name = "createdBy")
    private User createdBy;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createdDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date lastModified;

    /**
     * Owner, owner group and lock owner are plain relations whose columns are written straight
     * from these fields.
     */
    @ManyToOne
    @JoinColumn(name = "ownerId")
    private User owner;

    @ManyToOne
    @JoinColumn(name = "ownerGroupId")
    private Group ownerGroup;

    @ManyToOne
    @JoinColumn(name = "lockOwnerId")
    private User lockOwner;

    @Column(length = 32)
    private String contentVersion;

    private Long contentSize;

    private long dataVersion;

    /**
     * Free-text columns; documentUsers is a comma-separated list that appendToDocumentUser can
     * grow, while the other two are only set whole.
     */
    @Column(columnDefinition = "TEXT")
    private String currentUsers;

    @Column(columnDefinition = "TEXT")
    private String pastUsers;

    @Column(columnDefinition = "TEXT")
    private String documentUsers;

    /**
     * Stored flags set on their own; nothing here updates them when the link, note or attachment
     * lists change.
     */
    private boolean hasLinks;

    private boolean hasNotes;

    private boolean hasAttachments;

    // Loaded by its own select: joined into a Criteria query of an entity that refers to the document, it would repeat that entity's rows
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "document_index", joinColumns = @JoinColumn(name = "docId"))
    @MapKeyColumn(name = "name")
    @Column(name = "value", columnDefinition = "TEXT")
    private Map<String, String> indexes = new HashMap<>();

    /**
     * Lazy, the JPA default for one-to-many, and owned by DocumentAllocation.document, so adding
     * to this list alone writes nothing.
     */
    @OneToMany(mappedBy = "document")
    @OrderBy("allocationId")
    private List<DocumentAllocation> allocations = new ArrayList<>();

    // Loaded with the document: an attachment added to the lazy list is queued, and the list loaded later would hold it twice
    @OneToMany(mappedBy = "document", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @OrderBy("attachmentId")
    private List<DocumentAttachment> attachments = new ArrayList<>();

    /**
     * Highest auditId first; lazy, so it must be read while the session is still open.
     */
    @OneToMany(mappedBy = "document")
    @OrderBy("auditId DESC")
    private List<DocumentAudit> audits = new ArrayList<>();

    /**
     * Highest noteId first, like audits, and lazy as well.
     */
    @OneToMany(mappedBy = "document")
    @OrderBy("noteId DESC")
    private List<DocumentNote> notes = new ArrayList<>();

    // Read after the request's transaction ends (the versions list a resource returns), so loaded with the document
    @OneToMany(mappedBy = "document", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @OrderBy("versionId")
    private List<DocumentVersion> versions = new ArrayList<>();

    /**
     * Links where this document is the source; no order is set, so the database decides it.
     */
    @OneToMany(mappedBy = "fromDoc")
    private List<DocumentLink> fromLinks = new ArrayList<>();

    /**
     * Links pointing at this document: the other end of the same DocumentLink rows that fromLinks
     * reads.
     */
    @OneToMany(mappedBy = "toDoc")
    private List<DocumentLink> toLinks = new ArrayList<>();

    @Override
    public Serializable getId() {
        return docId;
    }

    public long getDocId() {
        return docId;
    }

    /**
     * The Securable name is the filename, so it is null when no filename has been set.
     */
    @Override
    public String getName() {
        return filename;
    }

    @Override
    public String getType() {
        // Fixed type key reported to the Securable contract for every document.
        return "document";
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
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

    public DocumentStatus getStatus() {
        return status;
    }

    public void setStatus(DocumentStatus status) {
        this.status = status;
    }

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
        // Copies the node's id into the written column; passing null clears both.
        this.nodeId = node == null ? null : node.getNodeId();
    }

    public int getNodeId() {
        // Prefers the written column, then the loaded node, else 0; for example a new document
        // given setNode with a node whose id is 7 returns 7, and one with no node returns 0.
        return nodeId != null ? nodeId : node != null ? node.getNodeId() : 0;
    }

    public String getNodePath() {
        return nodePath;
    }

    public void setNodePath(String nodePath) {
        this.nodePath = nodePath;
    }

    public DocumentVisibility getVisibility() {
        return visibility;
    }

    /**
     * Keeps visibilityId in step with the object; a null level sets the column to null.
     */
    public void setVisibility(DocumentVisibility visibility) {
        this.visibility = visibility;
        this.visibilityId = visibility == null ? null : visibility.getVisibilityId();
    }

    public Integer getVisibilityId() {
        return visibilityId;
    }

    public Form getForm() {
        return form;
    }

    public void setForm(Form form) {
        this.form = form;
        this.formId = form == null ? null : form.getFormId();
    }

    public Integer getFormId() {
        return formId;
    }

    public Profile getContentProfile() {
        return contentProfile;
    }

    public void setContentProfile(Profile contentProfile) {
        this.contentProfile = contentProfile;
        this.contentProfileId = contentProfile == null ? null : contentProfile.getProfileId();
    }

    public String getContentProfileId() {
        return contentProfileId;
    }

    public void setContentProfileId(String contentProfileId) {
        this.contentProfileId = contentProfileId;
        // Drops the profile object so getContentProfile cannot return one that no longer matches
        // the id; it reads null until the entity is loaded again.
        this.contentProfile = null;
    }

    public Profile getImageProfile() {
        return imageProfile;
    }

    /**
     * There is no id-only setter for the image profile, so it changes only through this method.
     */
    public void setImageProfile(Profile imageProfile) {
        this.imageProfile = imageProfile;
        this.imageProfileId = imageProfile == null ? null : imageProfile.getProfileId();
    }

    public String getImageProfileId() {
        return imageProfileId;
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

    public Date getLastModified() {
        return lastModified;
    }

    @Override
    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public Group getOwnerGroup() {
        return ownerGroup;
    }

    public void setOwnerGroup(Group ownerGroup) {
        this.ownerGroup = ownerGroup;
    }

    public User getLockOwner() {
        return lockOwner;
    }

    public void setLockOwner(User lockOwner) {
        this.lockOwner = lockOwner;
    }

    public String getContentVersion() {
        return contentVersion;
    }

    public void setContentVersion(String contentVersion) {
        this.contentVersion = contentVersion;
    }

    public Long getContentSize() {
        return contentSize;
    }

    public void setContentSize(Long contentSize) {
        this.contentSize = contentSize;
    }

    public long getDataVersion() {
        return dataVersion;
    }

    /**
     * Adds one to the in-memory value; the database sees it when the entity is next flushed.
     */
    public void incrementDataVersion() {
        dataVersion++;
    }

    public String getCurrentUsers() {
        return currentUsers;
    }

    public void setCurrentUsers(String currentUsers) {
        this.currentUsers = currentUsers;
    }

    public String getPastUsers() {
        return pastUsers;
    }

    public void setPastUsers(String pastUsers) {
        this.pastUsers = pastUsers;
    }

    public String getDocumentUsers() {
        return documentUsers;
    }

    public void setDocumentUsers(String documentUsers) {
        this.documentUsers = documentUsers;
    }

    public void appendToDocumentUser(String name) {
        // Null or empty starts the list with the name; otherwise it appends after a comma and a
        // space, so "A" then "B" gives "A, B". There is no duplicate check, so adding "A" again
        // gives "A, B, A".
        documentUsers = documentUsers == null || documentUsers.isEmpty() ? name : documentUsers + ", " + name;
    }

    public boolean getHasLinks() {
        return hasLinks;
    }

    public void setHasLinks(boolean hasLinks) {
        this.hasLinks = hasLinks;
    }

    public boolean getHasNotes() {
        return hasNotes;
    }

    public void setHasNotes(boolean hasNotes) {
        this.hasNotes = hasNotes;
    }

    public boolean getHasAttachments() {
        return hasAttachments;
    }

    public void setHasAttachments(boolean hasAttachments) {
        this.hasAttachments = hasAttachments;
    }

    public Map<String, String> getIndexes() {
        // Returns the live map, so puts and removes change the document_index rows when the entity
        // is flushed.
        return indexes;
    }

    public List<DocumentAllocation> getAllocations() {
        return allocations;
    }

    public List<DocumentAttachment> getAttachments() {
        return attachments;
    }

    public List<DocumentAudit> getAudits() {
        return audits;
    }

    public List<DocumentNote> getNotes() {
        return notes;
    }

    public List<DocumentVersion> getVersions() {
        return versions;
    }

    public List<DocumentLink> getFromLinks() {
        return fromLinks;
    }

    public List<DocumentLink> getToLinks() {
        return toLinks;
    }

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
        // An unsaved document prints with id 0, for example "0:report.pdf", because docId is still
        // 0.
        return docId + ":" + filename;
    }
}
