/*
 * Maps one row of timed_event: a due date, the name of a handler class and free-form text data for
 * it, each with a getter and setter; toString joins handler and date, e.g. "SomeHandler at "
 * followed by the Date's text.
 */
package com.dorsatec.data;

import com.dorsatec.utils.Identifiable;

import javax.persistence.Column;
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
 * A handler (class name) to run with its data once the date has passed.
 */
@Entity
@Table(name = "timed_event")
public class TimedEvent implements Identifiable, Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long timedEventId;

    /**
     * TIMESTAMP keeps the time of day, so the due moment is stored to the time and not just the
     * day.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date date;

    private String handlerClass;

    /**
     * A TEXT column, so the data is not held to the default length of a string column.
     */
    @Column(columnDefinition = "TEXT")
    private String data;

    @Override
    public Serializable getId() {
        return timedEventId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getHandlerClass() {
        return handlerClass;
    }

    public void setHandlerClass(String handlerClass) {
        this.handlerClass = handlerClass;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return handlerClass + " at " + date;
    }
}
