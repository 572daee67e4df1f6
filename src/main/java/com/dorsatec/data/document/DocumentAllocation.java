/*
 * Maps one row of document_allocation: a document given to a user or a group, with its creator,
 * the route creator and route position, current and read flags, start, end and expiry dates, an
 * expire action and a comment. As in Document, docId is the written column and document a
 * read-only relation on it, and setDocument sets both. equals and hashCode go through EntityUtils,
 * and toString prints the document id and the party.
 */
package com.dorsatec.data.document;

import com.dorsatec.data.EntityUtils;
import com.dorsatec.data.interceptors.Auditable;
import com.dorsatec.data.interceptors.AuditableCreatedBy;
import com.dorsatec.data.party.Group;
import com.dorsatec.data.party.Party;
import com.dorsatec.data.party.RoutePosition;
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
 * A document allocated to a user (or to a group, with no user). The read flag is the property
 * "isRead" (HQL da.isRead).
 */
@Entity
@Table(name = "document_allocation")
public class DocumentAllocation implements Identifiable, Auditable, AuditableCreatedBy, Serializable {

    /**
     * Primitive long, so an unsaved allocation reports 0.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long allocationId;

    /**
     * Boxed so it can be null before setDocument; getDocId then falls back to the document or to
     * 0.
     */
    private Long docId;

    @ManyToOne
    @JoinColumn(name = "docId", insertable = false, updatable = false)
    private Document document;

    @ManyToOne
    @JoinColumn(name = "userId")
    private User user;

    @ManyToOne
    @JoinColumn(name = "groupId")
    private Group group;

    @ManyToOne
    @JoinColumn(name = "createdBy")
    private User createdBy;

    @ManyToOne
    @JoinColumn(name = "routeCreatedBy")
    private User routeCreatedBy;

    @ManyToOne
    @JoinColumn(name = "routePositionId")
    private RoutePosition routePosition;

    /**
     * The field current is stored in column isCurrent, so HQL names it current while SQL names it
     * isCurrent.
     */
    @Column(name = "isCurrent")
    private boolean current;

    /**
     * The field name isRead is the name HQL uses, while the bean accessors are isRead and setRead.
     */
    private boolean isRead;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createdDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date startDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date endDate;

    /**
     * The expiry date and action are stored as given; nothing here acts on them.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date expireDate;

    private String expireAction;

    @Column(columnDefinition = "TEXT")
    private String comment;

    @Override
    public Serializable getId() {
        return allocationId;
    }

    public long getAllocationId() {
        return allocationId;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
        // An unsaved document has docId 0, so docId becomes 0 rather than null; only a null
        // document clears it.
        this.docId = document == null ? null : document.getDocId();
    }

    public long getDocId() {
        // Prefers docId, then the document's id, then 0: a row loaded with docId 42 gives 42, and
        // a new allocation with neither gives 0.
        return docId != null ? docId : document != null ? document.getDocId() : 0;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    /**
     * The user, or for a group allocation the group.
     */
    public Party getParty() {
        // If both are set the user wins; if neither is set, null is returned.
        return user != null ? user : group;
    }

    @Override
    public User getCreatedBy() {
        return createdBy;
    }

    @Override
    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public User getRouteCreatedBy() {
        return routeCreatedBy;
    }

    public void setRouteCreatedBy(User routeCreatedBy) {
        this.routeCreatedBy = routeCreatedBy;
    }

    public RoutePosition getRoutePosition() {
        return routePosition;
    }

    public void setRoutePosition(RoutePosition routePosition) {
        this.routePosition = routePosition;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        this.isRead = read;
    }

    @Override
    public Date getCreatedDate() {
        return createdDate;
    }

    @Override
    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public String getExpireAction() {
        return expireAction;
    }

    public void setExpireAction(String expireAction) {
        this.expireAction = expireAction;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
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
        // Uses getDocId and getParty, so an allocation for document 42 with no party prints "42 ->
        // null".
        return getDocId() + " -> " + getParty();
    }
}
