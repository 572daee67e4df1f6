/*
 * Stores a directed link between two documents under a three-part key of source id, target id and
 * link type id, matched by DocumentLinkPK. The three relations read those same key columns but
 * never write them. Their setters therefore also copy the related id into the key field, which
 * keeps what is saved in step with the objects set.
 */
package com.dorsatec.data.document;

import com.dorsatec.utils.Identifiable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import java.io.Serializable;

/**
 * A typed link from one document to another.
 */
@Entity
@Table(name = "document_link")
@IdClass(DocumentLinkPK.class)
public class DocumentLink implements Identifiable, Serializable {

    @Id
    private long fromDocId;

    @Id
    private long toDocId;

    @Id
    private String linkTypeId;

    @ManyToOne
    @JoinColumn(name = "fromDocId", insertable = false, updatable = false)
    private Document fromDoc;

    @ManyToOne
    @JoinColumn(name = "toDocId", insertable = false, updatable = false)
    private Document toDoc;

    @ManyToOne
    @JoinColumn(name = "linkTypeId", insertable = false, updatable = false)
    private LinkType linkType;

    @Override
    public Serializable getId() {
        // Builds a fresh key object on each call; DocumentLinkPK compares by value, so keys from
        // separate calls are equal.
        DocumentLinkPK pk = new DocumentLinkPK();
        pk.setFromDocId(fromDocId);
        pk.setToDocId(toDocId);
        pk.setLinkTypeId(linkTypeId);
        return pk;
    }

    public long getFromDocId() {
        return fromDocId;
    }

    public void setFromDocId(long fromDocId) {
        this.fromDocId = fromDocId;
    }

    public long getToDocId() {
        return toDocId;
    }

    public void setToDocId(long toDocId) {
        this.toDocId = toDocId;
    }

    public String getLinkTypeId() {
        return linkTypeId;
    }

    public void setLinkTypeId(String linkTypeId) {
        this.linkTypeId = linkTypeId;
    }

    public Document getFromDoc() {
        return fromDoc;
    }

    public void setFromDoc(Document fromDoc) {
        this.fromDoc = fromDoc;
        // Copies the id into the key; a null document throws NullPointerException here.
        this.fromDocId = fromDoc.getDocId();
    }

    public Document getToDoc() {
        return toDoc;
    }

    public void setToDoc(Document toDoc) {
        this.toDoc = toDoc;
        this.toDocId = toDoc.getDocId();
    }

    public LinkType getLinkType() {
        return linkType;
    }

    public void setLinkType(LinkType linkType) {
        this.linkType = linkType;
        // Same rule as setFromDoc: the type's id becomes the key's third part, and null throws.
        this.linkTypeId = linkType.getLinkTypeId();
    }
}
