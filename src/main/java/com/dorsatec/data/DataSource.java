/*
 * A persisted and audited definition of where lookup values come from, identified by its name. The
 * other fields hold the source type, a query text and connection settings: URL, user name and
 * password.
 */
package com.dorsatec.data;

import com.dorsatec.utils.Identifiable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import java.io.Serializable;

/**
 * A named source of lookup values: a query on the local database, an outside JDBC database, a node or
 * a script.
 */
@Entity
@Table(name = "data_source")
@Audit
public class DataSource implements Identifiable, Serializable {

    /**
     * The primary key is assigned rather than generated, so it must be set before saving, and no
     * two sources can share a name.
     */
    @Id
    private String name;

    /**
     * Stored as the constant's name in a 16-character column, so reordering the enum does not
     * change stored rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    private DataSourceType type;

    /**
     * A TEXT column, so long queries are not cut to the default varchar length.
     */
    @Column(columnDefinition = "TEXT")
    private String query;

    private String url;

    private String username;

    private String password;

    @Override
    public Serializable getId() {
        return name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataSourceType getType() {
        return type;
    }

    public void setType(DataSourceType type) {
        this.type = type;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        // The name alone, which is null until it is set.
        return name;
    }
}
