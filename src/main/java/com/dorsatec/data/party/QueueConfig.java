/*
 * Maps a named queue row of queue_config. The query and filter are stored as TEXT, size and
 * timeout as plain ints, and extra settings as property rows in queue_config_property that load
 * with the queue. For the Securable side, getType reports "queue" and getId returns the generated
 * queueId.
 */
package com.dorsatec.data.party;

import com.dorsatec.data.Audit;
import com.dorsatec.data.EntityUtils;
import com.dorsatec.data.Securable;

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
 * A work queue: the documents matching a query, taken by users one at a time.
 */
@Entity
@Table(name = "queue_config")
@Audit
public class QueueConfig implements Securable, Serializable {

    /**
     * Generated on insert; it is 0 on a queue that has not been saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int queueId;

    /**
     * Declared unique, so a schema generated from this mapping rejects a second queue with the
     * same name.
     */
    @Column(unique = true)
    private String name;

    @Column(columnDefinition = "TEXT")
    private String query;

    @Column(columnDefinition = "TEXT")
    private String filter;

    /**
     * A primitive, so a queue saved without a value stores 0 rather than null; nothing here states
     * its unit, and the same holds for timeout.
     */
    private int size;

    private int timeout;

    /**
     * Each entry is one row of queue_config_property, keyed by the property column and loaded with
     * the queue.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "queue_config_property", joinColumns = @JoinColumn(name = "queueId"))
    @MapKeyColumn(name = "property")
    @Column(name = "value", columnDefinition = "TEXT")
    private Map<String, String> properties = new HashMap<>();

    @Override
    public Serializable getId() {
        return queueId;
    }

    public int getQueueId() {
        return queueId;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getType() {
        return "queue";
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        // Replaces the map itself rather than its entries; getProperty reads from whichever map
        // was set last.
        this.properties = properties;
    }

    public String getProperty(String key) {
        return properties.get(key);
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
        // Null for a queue that has no name yet.
        return name;
    }
}
