/*
 * Maps a kind of document link: a caller-assigned string id, a label for the from side and one for
 * the to side, and a flag marking whether the type may be deleted.
 */
package com.dorsatec.data.document;

import com.dorsatec.utils.Identifiable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import java.io.Serializable;

@Entity
@Table(name = "link_type")
public class LinkType implements Identifiable, Serializable {

    @Id
    private String linkTypeId;

    private String fromLabel;

    private String toLabel;

    /**
     * Defaults to true for instances made in code; loaded rows take the stored value.
     */
    private boolean deletable = true;

    @Override
    public Serializable getId() {
        return linkTypeId;
    }

    public String getLinkTypeId() {
        return linkTypeId;
    }

    public void setLinkTypeId(String linkTypeId) {
        this.linkTypeId = linkTypeId;
    }

    public String getFromLabel() {
        return fromLabel;
    }

    public void setFromLabel(String fromLabel) {
        this.fromLabel = fromLabel;
    }

    public String getToLabel() {
        return toLabel;
    }

    public void setToLabel(String toLabel) {
        this.toLabel = toLabel;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    @Override
    public String toString() {
        // The id, the same string that DocumentLink stores as linkTypeId.
        return linkTypeId;
    }
}
