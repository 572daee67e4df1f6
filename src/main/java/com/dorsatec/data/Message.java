/*
 * Stores a queued message as an opaque byte array in a LONGBLOB column, keyed by an id and filed
 * under a queue name.
 */
package com.dorsatec.data;

import com.dorsatec.utils.Identifiable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import java.io.Serializable;

/**
 * A message of a persistent queue waiting for its handler, stored serialized.
 */
@Entity
@Table(name = "message")
public class Message implements Identifiable, Serializable {

    /**
     * Has no generator, so the caller must assign the id before persisting, and a reused id makes
     * the insert fail.
     */
    @Id
    private long messageId;

    private String queue;

    @Column(columnDefinition = "LONGBLOB")
    private byte[] data;

    @Override
    public Serializable getId() {
        return messageId;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
