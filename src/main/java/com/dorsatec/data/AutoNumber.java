/*
 * JPA entity holding one number sequence's prefix, padding width and next value; it only stores
 * them, and nothing here advances or formats them.
 */
package com.dorsatec.data;

import com.dorsatec.utils.Identifiable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import java.io.Serializable;

/**
 * A number sequence: prefix plus the next number padded to a width.
 */
@Entity
@Table(name = "auto_number")
public class AutoNumber implements Identifiable, Serializable {

    /**
     * Set by the database on insert and 0 until then; getId boxes it to an Integer.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int autoNumberId;

    private String prefix;

    private int padding;

    private long nextSeqNum;

    @Override
    public Serializable getId() {
        return autoNumberId;
    }

    public int getAutoNumberId() {
        return autoNumberId;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public int getPadding() {
        return padding;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public long getNextSeqNum() {
        return nextSeqNum;
    }

    public void setNextSeqNum(long nextSeqNum) {
        this.nextSeqNum = nextSeqNum;
    }

    @Override
    public String toString() {
        // Prints the prefix and padding width, such as INV/6, and leaves out the next number.
        return prefix + "/" + padding;
    }
}
