/*
 * Maps a storage location row: a unique name, a type string, free-form properties, the server it
 * belongs to, and two settings, storeOrder and sync. Properties load with the store and live in
 * file_store_property, one row per key. Equality goes through EntityUtils, and toString gives the
 * name.
 */
package com.dorsatec.data.fs;

import com.dorsatec.data.Audit;
import com.dorsatec.data.EntityUtils;
import com.dorsatec.data.Server;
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
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A place a server keeps content: type "file" (property dir), "http" (url) or "s3" (bucket).
 */
@Entity
@Table(name = "file_store")
@Audit
public class FileStore implements Identifiable, Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer fileStoreId;

    /**
     * Marked unique, so a schema built from this mapping rejects a second store with the same
     * name.
     */
    @Column(unique = true)
    private String name;

    /**
     * A plain string of at most 16 characters, not an enum, so any value is accepted here.
     */
    @Column(length = 16)
    private String type;

    /**
     * Loaded eagerly, so the properties can still be read after the session that loaded the store
     * has closed.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "file_store_property", joinColumns = @JoinColumn(name = "fileStoreId"))
    @MapKeyColumn(name = "property")
    @Column(name = "value", columnDefinition = "TEXT")
    private Map<String, String> properties = new HashMap<>();

    @ManyToOne
    @JoinColumn(name = "serverId")
    private Server server;

    /**
     * A primitive int and boolean: a new store has order 0 and sync false until they are set.
     */
    private int storeOrder;

    private boolean sync;

    @Override
    public Serializable getId() {
        return fileStoreId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Replaces the whole map; the new map's entries become the stored rows on flush.
     */
    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public Server getServer() {
        return server;
    }

    public void setServer(Server server) {
        this.server = server;
    }

    public int getStoreOrder() {
        return storeOrder;
    }

    public void setStoreOrder(int storeOrder) {
        this.storeOrder = storeOrder;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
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
        // Null for a store with no name.
        return name;
    }
}
