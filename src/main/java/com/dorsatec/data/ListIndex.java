/*
 * Maps a named pick list, with an optional parent list and an optional data source, to the
 * list_index table. It implements Securable with the fixed type "list", so permissions can be
 * granted on it. Equality and hashing are left to EntityUtils. The values field is not mapped, so
 * a list read from the database starts with an empty values list.
 */
package com.dorsatec.data;


import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of values to pick an index value from. A list may depend on a parent list, or take its values
 * from a data source.
 */
@Entity
@Table(name = "list_index")
@Audit
public class ListIndex implements Securable, Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int listIndexId;

    /**
     * The unique constraint makes the database reject a second list with the same name.
     */
    @Column(unique = true)
    private String name;

    private String description;

    @ManyToOne
    @JoinColumn(name = "parentId")
    private ListIndex parent;

    @ManyToOne
    @JoinColumn(name = "dataSourceId")
    private DataSource dataSource;

    /**
     * Values read by an import, saved with the list.
     */
    @Transient
    private List<ListIndexValue> values = new ArrayList<>();

    @Override
    public Serializable getId() {
        return listIndexId;
    }

    public int getListIndexId() {
        return listIndexId;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Every ListIndex reports the same securable type, "list".
     */
    @Override
    public String getType() {
        return "list";
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ListIndex getParent() {
        return parent;
    }

    public void setParent(ListIndex parent) {
        this.parent = parent;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Despite its name, this returns the data source's name, not a numeric key; it is null when no
     * data source is set.
     */
    public String getDataSourceId() {
        return dataSource == null ? null : dataSource.getName();
    }

    public List<ListIndexValue> getValues() {
        return values;
    }

    public void setValues(List<ListIndexValue> values) {
        this.values = values;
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
        return name;
    }
}
