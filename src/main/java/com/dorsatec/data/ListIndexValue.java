/*
 * Maps one value of a list to the list_index_value table. Each foreign key is held twice: a plain
 * id column that JPA writes, and a read-only relation on the same column. The relation setters
 * keep the two in step. After a load, a snapshot of value and description lets callers see what an
 * edit changed. Equality uses only the list id and the value.
 */
package com.dorsatec.data;

import com.dorsatec.utils.Identifiable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PostLoad;
import javax.persistence.Table;
import javax.persistence.Transient;
import java.io.Serializable;
import java.util.Objects;

/**
 * A value of a list, optionally under a value of the parent list. Values are equal when they have the
 * same list and value.
 */
@Entity
@Table(name = "list_index_value")
public class ListIndexValue implements Identifiable, Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long valueId;

    /**
     * The writable copy of the list key; the listIndex relation on the same column is
     * insertable=false, updatable=false, so only this field decides what is stored.
     */
    private int listIndexId;

    @ManyToOne
    @JoinColumn(name = "listIndexId", insertable = false, updatable = false)
    private ListIndex listIndex;

    private String value;

    private String description;

    private Long parentValueId;

    /**
     * A read-only view of parentValueId; changing only this object without also setting the id
     * would store nothing.
     */
    @ManyToOne
    @JoinColumn(name = "parentValueId", insertable = false, updatable = false)
    private ListIndexValue parent;

    @Transient
    private String oldValue;

    @Transient
    private String oldDescription;

    public ListIndexValue() {
    }

    /**
     * The description defaults to the value, so new ListIndexValue("Red") has the description
     * "Red".
     */
    public ListIndexValue(String value) {
        this.value = value;
        this.description = value;
    }

    /**
     * Runs after JPA loads the row, so getOldValue and getOldDescription hold the stored text even
     * after the setters change it; on instances that were never loaded, both stay null.
     */
    @PostLoad
    private void loaded() {
        oldValue = value;
        oldDescription = description;
    }

    @Override
    public Serializable getId() {
        return valueId;
    }

    public Long getValueId() {
        return valueId;
    }

    public ListIndex getListIndex() {
        return listIndex;
    }

    public void setListIndex(ListIndex listIndex) {
        this.listIndex = listIndex;
        // A null list stores 0 as the list id.
        this.listIndexId = listIndex == null ? 0 : listIndex.getListIndexId();
    }

    public int getListIndexId() {
        return listIndexId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getOldDescription() {
        return oldDescription;
    }

    public ListIndexValue getParent() {
        return parent;
    }

    public void setParent(ListIndexValue parent) {
        this.parent = parent;
        // The parent's id is read at call time, so an unsaved parent, whose valueId is still null,
        // leaves parentValueId null.
        this.parentValueId = parent == null ? null : parent.getValueId();
    }

    public Long getParentValueId() {
        return parentValueId;
    }

    /**
     * Changes only the stored key; the parent object returned by getParent stays the same until
     * the entity is reloaded.
     */
    public void setParentValueId(Long parentValueId) {
        this.parentValueId = parentValueId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ListIndexValue)) {
            return false;
        }
        ListIndexValue v = (ListIndexValue) o;
        return getListIndexId() == v.getListIndexId() && Objects.equals(getValue(), v.getValue());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getListIndexId(), getValue());
    }

    @Override
    public String toString() {
        return value;
    }
}
