/*
 * Maps a confidentiality level row, with an id the caller chooses and a description. Levels
 * compare by id alone, so a bare reference built from an id stands for the stored level.
 */
package com.dorsatec.data.document;

import com.dorsatec.data.EntityUtils;
import com.dorsatec.utils.Identifiable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import java.io.Serializable;

/**
 * A confidentiality level; a higher id is more restricted, 0 is the default.
 */
@Entity
@Table(name = "document_visibility")
public class DocumentVisibility implements Identifiable, Serializable {

    @Id
    private Integer visibilityId;

    private String description;

    public DocumentVisibility() {
    }

    /**
     * A reference to a stored level by id.
     */
    public DocumentVisibility(Integer visibilityId) {
        this.visibilityId = visibilityId;
    }

    @Override
    public Serializable getId() {
        return visibilityId;
    }

    public Integer getVisibilityId() {
        return visibilityId;
    }

    public void setVisibilityId(Integer visibilityId) {
        this.visibilityId = visibilityId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when this id is non-null and matches the other's; the description is ignored,
        // so new DocumentVisibility(2) equals a loaded level 2.
        return o instanceof DocumentVisibility && visibilityId != null && visibilityId.equals(((DocumentVisibility) o).getVisibilityId());
    }

    @Override
    public int hashCode() {
        return EntityUtils.hash(this);
    }

    @Override
    public String toString() {
        // Null for a level built from an id only.
        return description;
    }
}
