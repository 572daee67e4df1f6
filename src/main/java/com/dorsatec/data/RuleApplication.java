/*
 * Binds a rule name to a node string and an event list, with free-form properties kept in a side
 * table. The properties are fetched eagerly, so they can be read after the loading session has
 * ended. After each load, a snapshot keeps the previous rule and node, so code can find where the
 * rule used to apply after they are edited. Flags switch the application off or make it run
 * asynchronously.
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
import javax.persistence.PostLoad;
import javax.persistence.Table;
import javax.persistence.Transient;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A rule run on the events of the documents in a node (full path or node id, "*" for all).
 */
@Entity
@Table(name = "rule_application")
@Audit
public class RuleApplication implements Identifiable, Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int ruleApplicationId;

    private String rule;

    /**
     * A plain string, not a relation, so the database does not check that the node exists.
     */
    private String node;

    /**
     * Event names separated by commas; empty for all.
     */
    private String events;

    /**
     * Each entry is a row of (ruleApplicationId, property, value) in rule_application_property;
     * setProperties replaces the whole map object.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "rule_application_property", joinColumns = @JoinColumn(name = "ruleApplicationId"))
    @MapKeyColumn(name = "property")
    @Column(name = "value", columnDefinition = "TEXT")
    private Map<String, String> properties = new HashMap<>();

    /**
     * Primitive flags default to false, so a new application is enabled and synchronous.
     */
    private boolean disable;

    private boolean async;

    @Transient
    private String oldRule;

    @Transient
    private String oldNode;

    /**
     * Runs after JPA loads the row; on instances that were never loaded, oldRule and oldNode stay
     * null.
     */
    @PostLoad
    private void loaded() {
        oldRule = rule;
        oldNode = node;
    }

    @Override
    public Serializable getId() {
        return ruleApplicationId;
    }

    public int getRuleApplicationId() {
        return ruleApplicationId;
    }

    public void setRuleApplicationId(int ruleApplicationId) {
        this.ruleApplicationId = ruleApplicationId;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public String getOldRule() {
        return oldRule;
    }

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public String getOldNode() {
        return oldNode;
    }

    public String getEvents() {
        return events;
    }

    public void setEvents(String events) {
        this.events = events;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    @Override
    public String toString() {
        return rule + " on " + node;
    }
}
