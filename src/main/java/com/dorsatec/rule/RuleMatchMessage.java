/*
 * A serializable payload queued for one async rule run: it carries the rule application id, the
 * document id, the event name and the event headers. The rule name is used only by toString.
 */
package com.dorsatec.rule;

import com.dorsatec.data.RuleApplication;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RuleMatchMessage implements Serializable {

    private static final long serialVersionUID = -1734091913769865145L;

    private int ruleApplicationId;

    private long docId;

    private String event;

    /**
     * The properties are held as a HashMap so that the serialized message carries a serializable
     * map type.
     */
    private HashMap properties;

    private String ruleName;

    public RuleMatchMessage(RuleApplication rule) {
        this(rule.getRuleApplicationId(), rule.getRule());
    }

    public RuleMatchMessage(int ruleApplicationId, String ruleName) {
        this.ruleApplicationId = ruleApplicationId;
        this.ruleName = ruleName;
    }

    public int getRuleApplicationId() {
        return ruleApplicationId;
    }

    public void setRuleApplicationId(int ruleApplicationId) {
        this.ruleApplicationId = ruleApplicationId;
    }

    public long getDocId() {
        return docId;
    }

    public void setDocId(long docId) {
        this.docId = docId;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public Map getProperties() {
        return properties;
    }

    /**
     * A HashMap is kept as given, and any other map is copied into a new HashMap; a null argument
     * throws NullPointerException from the HashMap copy constructor.
     */
    public void setProperties(Map properties) {
        if (properties instanceof HashMap) {
            this.properties = (HashMap) properties;
        } else {
            this.properties = new HashMap(properties);
        }
    }

    @Override
    public String toString() {
        return ruleName + " - " + docId;
    }
}
