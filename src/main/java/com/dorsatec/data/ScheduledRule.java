/*
 * Holds a rule to run on a schedule: the rule name, a query in a TEXT column, a description, a
 * schedule string, and properties kept as key/value rows in scheduled_rule_property. The class
 * only carries data; toString gives the rule and the schedule.
 */
package com.dorsatec.data;

import com.dorsatec.utils.Identifiable;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A rule run on schedule over the documents a query finds.
 */
@Entity
@Table(name = "scheduled_rule")
@Audit
public class ScheduledRule implements Identifiable, Serializable {

    /**
     * Assigned by the database; a primitive int, so it reads 0 before insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int scheduledRuleId;

    private String rule;

    /**
     * Fetched eagerly with the rule, so the properties can be read after the loading session has
     * closed; setProperties replaces the whole map object.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "scheduled_rule_property", joinColumns = @JoinColumn(name = "scheduledRuleId"))
    @MapKeyColumn(name = "property")
    @Column(name = "value", columnDefinition = "TEXT")
    private Map<String, String> properties = new HashMap<>();

    /**
     * TEXT holds queries longer than a short string column would allow.
     */
    @Column(columnDefinition = "TEXT")
    private String query;

    private String description;

    private String schedule;

    @Override
    public Serializable getId() {
        return scheduledRuleId;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSchedule() {
        return schedule;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    @Override
    public String toString() {
        return rule + " " + schedule;
    }
}
