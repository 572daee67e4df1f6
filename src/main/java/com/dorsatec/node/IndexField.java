/*
 * Holds the definition of one metadata field together with the value being checked. The
 * constructors set type, name and label, and the label falls back to the name when none is given.
 * validate reads the value and the required flag. equals and hashCode both work on the lower-cased
 * name, so two fields whose names differ only in case match in sets and maps. compareTo sorts by
 * order, and a field with no order goes last.
 */
package com.dorsatec.node;

import com.dorsatec.data.node.IndexType;
import com.dorsatec.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * One metadata field of a node: its type, constraints and display hints, plus the value being
 * validated. Fields are equal by name (ignoring case) and sort by order.
 */
public class IndexField implements Comparable<IndexField> {
    /**
     * Stays null when the field is built with the name-only constructor.
     */
    protected IndexType type;
    protected String name;
    protected String label;
    protected String tooltip;
    /**
     * A null order sorts after every set order, because compareTo treats it as Integer.MAX_VALUE.
     */
    protected Integer order;
    protected Integer displayWidth;
    protected Boolean visible;
    protected Boolean editable;
    protected Boolean readOnly;
    /**
     * Primitive flag that validate does not read; only required triggers the check there.
     */
    protected boolean mandatory;
    protected Boolean required;
    protected int metaModelId;
    protected int fieldId;
    protected String linkToIndex;
    /**
     * Starts as an empty map, and setProperties replaces null with a new empty map, so this
     * class's setters never leave it null.
     */
    protected Map<String, String> properties = new HashMap<>();
    /**
     * Transient, so Java serialization leaves it out. setValue only stores Strings, although the
     * field type is Object.
     */
    protected transient Object value;

    public IndexField(String name) {
        this.name = name;
        // The label defaults to the name.
        this.label = name;
    }

    /**
     * Leaves the name null; such a field hashes to 0 and equals no other field.
     */
    public IndexField(IndexType type) {
        this.type = type;
    }

    public IndexField(IndexType type, String name) {
        this(type, name, name);
    }

    public IndexField(IndexType type, String name, String label) {
        this.type = type;
        this.name = name;
        this.label = label;
    }

    /**
     * Returns "" when the value is valid, otherwise one "label message" line per failure. The base
     * rule is the required check.
     */
    public String validate() {
        // Short-circuit order matters: required is tested for null before it is unboxed, so an
        // unset flag never throws and counts as not required.
        if (Utils.isEmpty(value) && required != null && required) {
            // Ends with a space and a newline so the results of several fields can be joined into
            // one message.
            return label + " must be specified \n";
        }
        return "";
    }

    public String getStringValue() {
        // A null value stays null rather than becoming the text "null".
        return value == null ? null : value.toString();
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public void setDisplayWidth(Integer displayWidth) {
        this.displayWidth = displayWidth;
    }

    /**
     * Chainable form of setDisplayWidth, e.g. new IndexField(type, "amount").width(120).
     */
    public IndexField width(int width) {
        setDisplayWidth(width);
        return this;
    }

    public Boolean isVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public Boolean isEditable() {
        return editable;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    public Boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(Boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public int getMetaModelId() {
        return metaModelId;
    }

    public void setMetaModelId(int metaModelId) {
        this.metaModelId = metaModelId;
    }

    public int getFieldId() {
        return fieldId;
    }

    public void setFieldId(int fieldId) {
        this.fieldId = fieldId;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties == null ? new HashMap<>() : properties;
    }

    public String getLinkToIndex() {
        return linkToIndex;
    }

    public void setLinkToIndex(String linkToIndex) {
        this.linkToIndex = linkToIndex;
    }

    @Override
    public int compareTo(IndexField o) {
        // Example: order 3 against an unset order compares 3 with Integer.MAX_VALUE and gives a
        // negative result, so the field with order 3 comes first.
        return Integer.compare(Utils.def(order, Integer.MAX_VALUE), Utils.def(o.order, Integer.MAX_VALUE));
    }

    @Override
    public boolean equals(Object o) {
        // Matching ignores case, so "Amount" and "AMOUNT" are equal.
        return o instanceof IndexField && name != null && name.equalsIgnoreCase(((IndexField) o).name);
    }

    @Override
    public int hashCode() {
        // Hashes the lower-cased name so equal names, whatever their case, land in the same
        // bucket.
        return name == null ? 0 : name.toLowerCase().hashCode();
    }
}
