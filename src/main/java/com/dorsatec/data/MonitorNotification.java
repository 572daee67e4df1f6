/*
 * JPA entity storing one monitoring rule: an event name, a period, lower and upper count bounds
 * that may each be null, and the recipients and subject of the e-mail. Only storage is shown, and
 * equality and hashing are handed to EntityUtils.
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
 * An e-mail sent when the count of a monitored event over a period leaves its thresholds.
 */
@Entity
@Table(name = "monitor_notification")
public class MonitorNotification implements Identifiable, Serializable {

    /**
     * Boxed, so an unsaved rule has a null id.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private String event;

    /**
     * Kept as free text; nothing here parses or checks it.
     */
    private String period;

    /**
     * Boxed like upperThreshold, so either bound can be left empty as null, and toString then
     * prints null in its place.
     */
    private Long lowerThreshold;

    private Long upperThreshold;

    private String emailTo;

    private String emailSubject;

    @Override
    public Serializable getId() {
        return id;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public Long getLowerThreshold() {
        return lowerThreshold;
    }

    public void setLowerThreshold(Long lowerThreshold) {
        this.lowerThreshold = lowerThreshold;
    }

    public Long getUpperThreshold() {
        return upperThreshold;
    }

    public void setUpperThreshold(Long upperThreshold) {
        this.upperThreshold = upperThreshold;
    }

    public String getEmailTo() {
        return emailTo;
    }

    public void setEmailTo(String emailTo) {
        this.emailTo = emailTo;
    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public void setEmailSubject(String emailSubject) {
        this.emailSubject = emailSubject;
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
        // A rule with only a lower bound of 5 prints its event and period followed by [5, null].
        return event + " " + period + " [" + lowerThreshold + ", " + upperThreshold + "]";
    }
}
