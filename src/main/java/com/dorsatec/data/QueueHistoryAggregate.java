/*
 * Stores one snapshot of queue statistics. The queue and user relations are read-only views over
 * the queueId and userId columns, so only the ids are written. setQueue updates both the relation
 * and its id, but the user can be changed only through setUserId, and getUser reflects that change
 * only after a reload. The counts are primitives that default to 0, while percentile and median
 * are nullable.
 */
package com.dorsatec.data;

import com.dorsatec.data.party.QueueConfig;
import com.dorsatec.data.party.User;
import com.dorsatec.utils.Identifiable;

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
 * Queue statistics for a period, for one user or (userId null) for the whole queue.
 */
@Entity
@Table(name = "queue_history_aggregate")
public class QueueHistoryAggregate implements Identifiable, Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The writable copy of the queue key; the queue relation on the same column cannot insert or
     * update it.
     */
    private int queueId;

    @ManyToOne
    @JoinColumn(name = "queueId", insertable = false, updatable = false)
    private QueueConfig queue;

    /**
     * Boxed so that null can mark a row for the whole queue rather than for one user.
     */
    private Integer userId;

    @ManyToOne
    @JoinColumn(name = "userId", insertable = false, updatable = false)
    private User user;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createdDate;

    private long currentSize;

    private long inSla;

    private long takenCount;

    private long completedCount;

    private long avgTime;

    /**
     * Boxed, unlike avgTime, so a missing figure stays null instead of reading 0.
     */
    private Long percentile;

    private Long medianTime;

    @Override
    public Serializable getId() {
        return id;
    }

    public QueueConfig getQueue() {
        return queue;
    }

    public void setQueue(QueueConfig queue) {
        this.queue = queue;
        // A null queue stores 0 as its id.
        this.queueId = queue == null ? 0 : queue.getQueueId();
    }

    public int getQueueId() {
        return queueId;
    }

    public User getUser() {
        return user;
    }

    public Integer getUserId() {
        return userId;
    }

    /**
     * Sets only the key; the user relation stays as loaded until the entity is read again.
     */
    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    public long getInSla() {
        return inSla;
    }

    public void setInSla(long inSla) {
        this.inSla = inSla;
    }

    public long getTakenCount() {
        return takenCount;
    }

    public void setTakenCount(long takenCount) {
        this.takenCount = takenCount;
    }

    public long getCompletedCount() {
        return completedCount;
    }

    public void setCompletedCount(long completedCount) {
        this.completedCount = completedCount;
    }

    public long getAvgTime() {
        return avgTime;
    }

    public void setAvgTime(long avgTime) {
        this.avgTime = avgTime;
    }

    public Long getPercentile() {
        return percentile;
    }

    public void setPercentile(Long percentile) {
        this.percentile = percentile;
    }

    public Long getMedianTime() {
        return medianTime;
    }

    public void setMedianTime(Long medianTime) {
        this.medianTime = medianTime;
    }
}
