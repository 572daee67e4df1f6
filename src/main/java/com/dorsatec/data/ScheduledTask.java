/*
 * Holds a task name, its parameters as a single TEXT string, a schedule string and the server that
 * should run it.
 */
package com.dorsatec.data;

import com.dorsatec.utils.Identifiable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import java.io.Serializable;

/**
 * A task run on schedule on one server; data holds its parameters form-url-encoded.
 */
@Entity
@Table(name = "scheduled_task")
@Audit
public class ScheduledTask implements Identifiable, Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int scheduledTaskId;

    private String task;

    /**
     * One opaque string; any encoding of the parameters is decoded elsewhere.
     */
    @Column(columnDefinition = "TEXT")
    private String data;

    private String schedule;

    /**
     * Eager by the JPA default for ManyToOne, so the server is loaded with every task.
     */
    @ManyToOne
    @JoinColumn(name = "serverId")
    private Server server;

    @Override
    public Serializable getId() {
        return scheduledTaskId;
    }

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getSchedule() {
        return schedule;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    public Server getServer() {
        return server;
    }

    public void setServer(Server server) {
        this.server = server;
    }

    @Override
    public String toString() {
        return task + " " + schedule;
    }
}
