/*
 * A mutable bean with a getter and setter per field and no logic; values are only stored and
 * returned as given.
 */
package com.dorsatec.web;

/**
 * An entry of a user's inbox: an allocated document, or a queue (docId = -queueId).
 */
public class InboxItem {

    /**
     * 0 until set, like the other long field.
     */
    private long allocationId;
    /**
     * Negative for a queue entry, e.g. queue 7 gives -7, so check the sign before using it as a
     * document id.
     */
    private long docId;
    private String filename;
    private String index;
    private String group;
    private String from;
    private String comment;
    /**
     * Held as text, not a date; its format is whatever the caller sets.
     */
    private String received;
    /**
     * False until set.
     */
    private boolean read;

    public long getAllocationId() {
        return allocationId;
    }

    public void setAllocationId(long allocationId) {
        this.allocationId = allocationId;
    }

    public long getDocId() {
        return docId;
    }

    public void setDocId(long docId) {
        this.docId = docId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getReceived() {
        return received;
    }

    public void setReceived(String received) {
        this.received = received;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
