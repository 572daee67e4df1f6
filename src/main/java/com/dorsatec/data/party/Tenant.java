/*
 * Persists one tenant row with its API key, its current user count and storage, and the limits for
 * both. The id is a plain string column with no generator, so it must be set with setTenantId
 * before the row is persisted.
 */
package com.dorsatec.data.party;

import com.dorsatec.utils.Identifiable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import java.io.Serializable;

/**
 * A customer of a multi-tenant server; its id is the name of its root node.
 */
@Entity
@Table(name = "tenant")
public class Tenant implements Identifiable, Serializable {

    @Id
    private String tenantId;

    private String apiKey;

    /**
     * Current count, kept beside maxUsers; nothing in this class checks one against the other.
     */
    private int users;

    /**
     * Megabytes used.
     */
    private int storage;

    /**
     * Limits are plain ints stored as given; no bound is enforced here.
     */
    private int maxUsers;

    private int maxStorage;

    @Override
    public Serializable getId() {
        return tenantId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public int getUsers() {
        return users;
    }

    public void setUsers(int users) {
        this.users = users;
    }

    public int getStorage() {
        return storage;
    }

    public void setStorage(int storage) {
        this.storage = storage;
    }

    public int getMaxUsers() {
        return maxUsers;
    }

    public void setMaxUsers(int maxUsers) {
        this.maxUsers = maxUsers;
    }

    public int getMaxStorage() {
        return maxStorage;
    }

    public void setMaxStorage(int maxStorage) {
        this.maxStorage = maxStorage;
    }

    @Override
    public String toString() {
        return tenantId;
    }
}
