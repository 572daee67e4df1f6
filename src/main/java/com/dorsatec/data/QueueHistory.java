/*
 * Records one taking of a document from a queue by a user. It stores plain numeric ids for the
 * queue, user, document and audit entry instead of JPA relations, so none of those entities is
 * loaded with it. Start and end times are kept as full timestamps.
 */
package com.dorsatec.data;

import com.dorsatec.utils.Identifiable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import java.io.Serializable;
import java.util.Date;

/**
 * A document taken from a queue by a user, and when it was done.
 */
@Entity
@Table(name = "queue_history")
public class QueueHistory implements Identifiable, Serializable {

    /**
     * Generated by the database on insert; getId boxes it into a Long.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long queueHistoryId;

    /**
     * These ids are primitives, so an unset one reads 0, never null.
     */
    private int queueId;

    private int userId;

    private long docId;

    /**
     * TIMESTAMP keeps the time of day as well as the date, which durations between start and end
     * depend on.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date startDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date endDate;

    private long auditId;

    @Override
    public Serializable getId() {
        return queueHistoryId;
    }

    public int getQueueId() {
        return queueId;
    }

    public void setQueueId(int queueId) {
        this.queueId = queueId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public long getDocId() {
        return docId;
    }

    public void setDocId(long docId) {
        this.docId = docId;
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

    public long getAuditId() {
        return auditId;
    }

    public void setAuditId(long auditId) {
        this.auditId = auditId;
    }
}
