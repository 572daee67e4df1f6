/*
 * Holds the refresh and commit settings of the full-text index as raw strings; nothing here parses
 * or checks them, so their format is fixed only by the code that reads these rows.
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
 * How often the full-text index is refreshed and committed (an interval or a cron expression).
 */
@Entity
@Table(name = "index_partition_config")
public class IndexPartitionConfig implements Identifiable, Serializable {

    /**
     * A boxed Integer, so getId returns null until the row has been inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private String refreshInterval;

    private String commitInterval;

    @Override
    public Serializable getId() {
        return id;
    }

    public String getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(String refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public String getCommitInterval() {
        return commitInterval;
    }

    public void setCommitInterval(String commitInterval) {
        this.commitInterval = commitInterval;
    }
}
