package com.dorsatec.data.document;

import java.io.Serializable;
import java.util.Objects;

public class DocumentLinkPK implements Serializable {

    private long fromDocId;
    private long toDocId;
    private String linkTypeId;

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

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DocumentLinkPK)) {
            return false;
        }
        DocumentLinkPK pk = (DocumentLinkPK) o;
        // All three parts must match; the link type id is compared null-safely, in line with
        // hashCode.
        return pk.fromDocId == fromDocId && pk.toDocId == toDocId && Objects.equals(pk.linkTypeId, linkTypeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fromDocId, toDocId, linkTypeId);
    }

    @Override
    public String toString() {
        // Joins the parts with colons: ids 12 and 34 with type "X" give "12:34:X".
        return fromDocId + ":" + toDocId + ":" + linkTypeId;
    }
}
