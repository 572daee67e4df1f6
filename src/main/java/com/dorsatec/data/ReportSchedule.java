/*
 * JPA entity tying a report to a schedule string, an optional node to file it in and a list of
 * party names. Both relations load with the row, and getNodeId and toString read through them.
 */
package com.dorsatec.data;

import com.dorsatec.data.node.Node;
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
 * A report run on a schedule, filed in a node and/or sent to parties.
 */
@Entity
@Table(name = "report_schedule")
public class ReportSchedule implements Identifiable, Serializable {

    /**
     * Boxed, so a schedule not yet saved has a null id.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer reportScheduleId;

    /**
     * Loaded eagerly, as a many-to-one without a fetch setting is; toString reads it.
     */
    @ManyToOne
    @JoinColumn(name = "reportId")
    private Report report;

    @ManyToOne
    @JoinColumn(name = "nodeId")
    private Node node;

    /**
     * Party names separated by "," or ";"; none when the report is only filed in the node.
     */
    @Column(columnDefinition = "TEXT")
    private String parties = "";

    /**
     * Stored as given; nothing here parses or validates it.
     */
    private String schedule;

    @Override
    public Serializable getId() {
        return reportScheduleId;
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    public Integer getNodeId() {
        // Null when no node is set, the node's own id otherwise.
        return node == null ? null : node.getNodeId();
    }

    public String getParties() {
        return parties;
    }

    public void setParties(String parties) {
        this.parties = parties;
    }

    public String getSchedule() {
        return schedule;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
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
        // Uses the report's toString, so the text depends on Report; a schedule without a report
        // prints null first.
        return report + " " + schedule;
    }
}
