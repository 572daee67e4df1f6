/*
 * Maps one index field row: its name and label, value type, optional list index or auto number,
 * validation limits, display flags and free-form properties. Each reference is mapped as a written
 * id column plus a read-only relation; the setters that take an object keep both in step, and the
 * id getters fall back to the object. A version column gives optimistic locking, and two transient
 * values, the description as loaded and a requested node id, are carried without being stored.
 * cloneField copies the settings into a new unsaved field.
 */
package com.dorsatec.data.node;

import com.dorsatec.data.AutoNumber;
import com.dorsatec.data.EntityUtils;
import com.dorsatec.data.ListIndex;
import com.dorsatec.data.Securable;
import com.dorsatec.data.SecurableParent;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.PostLoad;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.Version;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An index field of a meta model. Its name is also the column of document_summary_index. The YAML
 * import and export use the field names.
 */
@Entity
@Table(name = "meta_model_field")
public class MetaModelField implements Securable, SecurableParent, Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer fieldId;

    /**
     * JPA optimistic lock: each update checks and raises it, so saving a copy loaded before
     * another save of the same row fails.
     */
    @Version
    private int version;

    private Integer metaModelId;

    @ManyToOne
    @JoinColumn(name = "metaModelId", insertable = false, updatable = false)
    private MetaModel metaModel;

    private String name;

    private String description;

    /**
     * Stored by constant name in at most 32 characters; a new field is TEXT until set.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private IndexType indexType = IndexType.TEXT;

    /**
     * The list index and auto number ids are the written columns; the relations below each read
     * the same column on load.
     */
    private Integer listIndexId;

    @ManyToOne
    @JoinColumn(name = "listIndexId", insertable = false, updatable = false)
    private ListIndex listIndex;

    private String linkToIndex;

    private Integer autoNumberId;

    @ManyToOne
    @JoinColumn(name = "autoNumberId", insertable = false, updatable = false)
    private AutoNumber autoNumber;

    private String defaultValue;
    private String tooltip;
    private String regex;
    private Integer minLength;
    private Integer maxLength;
    /**
     * Limits and date checks are boxed, so each can be null, unlike the primitive flags further
     * down.
     */
    private Long min;
    private Long max;
    private Boolean future;
    private Boolean past;

    /**
     * "order" is a reserved word in SQL, so the column is named fieldOrder; MetaModel sorts its
     * fields by this property.
     */
    @Column(name = "fieldOrder")
    private Integer order;

    private Integer displayWidth;
    /**
     * A new field starts editable, visible and in the summary, and not mandatory, required or
     * read-only.
     */
    private boolean mandatory;
    private boolean required;
    private boolean editable = true;
    private boolean readOnly;
    private boolean visible = true;
    private boolean summaryEnabled = true;

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "meta_model_field_property", joinColumns = @JoinColumn(name = "fieldId"))
    @MapKeyColumn(name = "property")
    @Column(name = "value", columnDefinition = "TEXT")
    private Map<String, String> properties = new HashMap<>();

    /**
     * Not stored: holds the description as last loaded, so a later change can be compared against
     * it; it stays null for a field that was never loaded.
     */
    @Transient
    private String oldDescription;

    /**
     * The node the field is being added to or removed from.
     */
    @Transient
    private Integer requestedNodeId;

    @PostLoad
    private void loaded() {
        // Runs after each load or refresh, so oldDescription follows the stored value, not edits
        // made since.
        oldDescription = description;
    }

    /**
     * "invoice_number" or "invoiceNumber" gives "Invoice Number".
     */
    public static String getDefaultDescription(String name) {
        if (name == null) {
            return null;
        }
        // Tracing "invoice_number": the underscore becomes a space, splitting by character type
        // gives "invoice", " " and "number", and joining those with spaces gives "invoice
        // number".
        String words = StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(name.replace('_', ' ')), ' ');
        // Collapses the runs of spaces the join leaves and trims, then upper-cases only each
        // word's first letter, so "HTTPServer" gives "HTTP Server" and an empty name gives "".
        return WordUtils.capitalize(words.replaceAll("\\s+", " ").trim());
    }

    /**
     * An unsaved copy with the same settings and no model.
     */
    public MetaModelField cloneField() {
        MetaModelField f = new MetaModelField();
        f.name = name;
        f.description = description;
        f.indexType = indexType;
        // Uses the getter, so the copy keeps a list index id even when only the listIndex object
        // was set.
        f.listIndexId = getListIndexId();
        f.listIndex = listIndex;
        f.linkToIndex = linkToIndex;
        f.autoNumberId = autoNumberId;
        f.autoNumber = autoNumber;
        f.defaultValue = defaultValue;
        f.tooltip = tooltip;
        f.regex = regex;
        f.minLength = minLength;
        f.maxLength = maxLength;
        f.min = min;
        f.max = max;
        f.future = future;
        f.past = past;
        f.order = order;
        f.displayWidth = displayWidth;
        f.mandatory = mandatory;
        f.required = required;
        f.editable = editable;
        f.readOnly = readOnly;
        f.visible = visible;
        f.summaryEnabled = summaryEnabled;
        // A new map, so editing the copy's properties leaves the source's untouched.
        f.properties = new HashMap<>(properties);
        // fieldId, version, the model and both transient values keep their defaults, so the copy
        // is saved as a new row once it has a model.
        return f;
    }

    @Override
    public Serializable getId() {
        return fieldId;
    }

    public Integer getFieldId() {
        return fieldId;
    }

    @Override
    public String getType() {
        return "field";
    }

    /**
     * The node that owns the field's model, if any.
     */
    @Override
    public Securable getParent() {
        // Null when no model is set or the model has no owner node.
        return metaModel == null ? null : metaModel.getNodeOwner();
    }

    public MetaModel getMetaModel() {
        return metaModel;
    }

    public void setMetaModel(MetaModel metaModel) {
        this.metaModel = metaModel;
        // An unsaved model has no id yet, so metaModelId becomes null; getMetaModelId later picks
        // the id up from the object once the model is saved.
        this.metaModelId = metaModel == null ? null : metaModel.getMetaModelId();
    }

    /**
     * 0 when no model is set.
     */
    public int getMetaModelId() {
        // Prefers the column, and asks the model only when the column is null and a model is set;
        // a field given a model later saved with id 5 returns 5.
        Integer id = metaModelId != null || metaModel == null ? metaModelId : metaModel.getMetaModelId();
        return id == null ? 0 : id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOldDescription() {
        return oldDescription;
    }

    public IndexType getIndexType() {
        return indexType;
    }

    public void setIndexType(IndexType indexType) {
        this.indexType = indexType;
    }

    public ListIndex getListIndex() {
        return listIndex;
    }

    public void setListIndex(ListIndex listIndex) {
        this.listIndex = listIndex;
        this.listIndexId = listIndex == null ? null : listIndex.getListIndexId();
    }

    public Integer getListIndexId() {
        // The same fallback as getMetaModelId, but it returns null rather than 0 when neither is
        // set.
        return listIndexId != null || listIndex == null ? listIndexId : (Integer) listIndex.getListIndexId();
    }

    public String getLinkToIndex() {
        return linkToIndex;
    }

    public void setLinkToIndex(String linkToIndex) {
        this.linkToIndex = linkToIndex;
    }

    public AutoNumber getAutoNumber() {
        return autoNumber;
    }

    public void setAutoNumber(AutoNumber autoNumber) {
        this.autoNumber = autoNumber;
        this.autoNumberId = autoNumber == null ? null : autoNumber.getAutoNumberId();
    }

    /**
     * 0 when no auto number is set.
     */
    public int getAutoNumberId() {
        // The same column-then-object fallback, then 0 when neither gives an id.
        Integer id = autoNumberId != null || autoNumber == null ? autoNumberId : (Integer) autoNumber.getAutoNumberId();
        return id == null ? 0 : id;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public Integer getMinLength() {
        return minLength;
    }

    public void setMinLength(Integer minLength) {
        this.minLength = minLength;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public Long getMin() {
        return min;
    }

    public void setMin(Long min) {
        this.min = min;
    }

    public Long getMax() {
        return max;
    }

    public void setMax(Long max) {
        this.max = max;
    }

    public Boolean getFuture() {
        return future;
    }

    public void setFuture(Boolean future) {
        this.future = future;
    }

    public Boolean getPast() {
        return past;
    }

    public void setPast(Boolean past) {
        this.past = past;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Integer getDisplayWidth() {
        return displayWidth;
    }

    public void setDisplayWidth(Integer displayWidth) {
        this.displayWidth = displayWidth;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isSummaryEnabled() {
        return summaryEnabled;
    }

    public void setSummaryEnabled(boolean summaryEnabled) {
        this.summaryEnabled = summaryEnabled;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public Integer getRequestedNodeId() {
        // Transient, so the value is lost on reload and cloneField does not copy it.
        return requestedNodeId;
    }

    public void setRequestedNodeId(Integer requestedNodeId) {
        this.requestedNodeId = requestedNodeId;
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
        // Null for a field with no name.
        return name;
    }
}
