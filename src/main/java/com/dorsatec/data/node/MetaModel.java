/*
 * Maps a named set of index fields that a node owns. Fields join the model through
 * MetaModelField.metaModel and load lazily, sorted by their order value. getField and
 * getFieldNames both walk that list, so they need it loaded.
 */
package com.dorsatec.data.node;

import com.dorsatec.data.EntityUtils;
import com.dorsatec.utils.Identifiable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The set of index fields shared by a node and the descendants that do not have their own.
 */
@Entity
@Table(name = "meta_model")
public class MetaModel implements Identifiable, Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer metaModelId;

    /**
     * Marked unique, so two models cannot share a name in a schema built from this mapping.
     */
    @Column(unique = true)
    private String name;

    /**
     * The written owner column; nodeOwner reads the same column, and setNodeOwner sets both.
     */
    private Integer nodeOwnerId;

    @ManyToOne
    @JoinColumn(name = "nodeOwnerId", insertable = false, updatable = false)
    private Node nodeOwner;

    /**
     * Sorts by the field's order property, which MetaModelField maps to the fieldOrder column;
     * fields with equal order have no fixed sequence between them.
     */
    @OneToMany(mappedBy = "metaModel")
    @OrderBy("order")
    private List<MetaModelField> fields = new ArrayList<>();

    @Override
    public Serializable getId() {
        return metaModelId;
    }

    public Integer getMetaModelId() {
        return metaModelId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Node getNodeOwner() {
        return nodeOwner;
    }

    public void setNodeOwner(Node nodeOwner) {
        this.nodeOwner = nodeOwner;
        this.nodeOwnerId = nodeOwner == null ? null : nodeOwner.getNodeId();
    }

    public Integer getNodeOwnerId() {
        return nodeOwnerId;
    }

    public List<MetaModelField> getFields() {
        return fields;
    }

    public void setFields(List<MetaModelField> fields) {
        // Replaces the list reference; the field side owns the relation, so this writes nothing by
        // itself.
        this.fields = fields;
    }

    public MetaModelField getField(String name) {
        // Linear scan where the first case-insensitive match wins: getField("AMOUNT") finds a
        // field named amount, and null comes back when none matches.
        for (MetaModelField field : fields) {
            if (field.getName().equalsIgnoreCase(name)) {
                return field;
            }
        }
        return null;
    }

    public Set<String> getFieldNames() {
        // The LinkedHashSet keeps list order and drops only exact duplicates, so amount and Amount
        // both appear here even though getField treats them as one.
        Set<String> names = new LinkedHashSet<>();
        for (MetaModelField field : fields) {
            names.add(field.getName());
        }
        return names;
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
