/*
 * JPA entity for one named setting: its stored value plus a label, section, default, type and
 * secure flag taken from a @Property annotation and its field. The annotation constructor fills a
 * new row and calls map, while map alone refreshes an existing row's description and leaves its
 * value as stored.
 */
package com.dorsatec.data;

import com.dorsatec.kernel.di.Property;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.Utils;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * A setting kept in the database and loaded into the system properties at start. Settings declared
 * with @Property are described by their annotation (label, section, type).
 */
@Entity
@Table(name = "system_property")
public class SystemProperty implements Identifiable, Serializable {

    /**
     * The name is the key, so each setting has one row and nothing is generated.
     */
    @Id
    private String name;

    @Column(columnDefinition = "TEXT")
    private String value;

    private String type;

    private String section;

    private String label;

    private String defaultValue;

    private boolean secure;

    public SystemProperty() {
    }

    /**
     * A new setting's row, holding its value now in force (or else its default).
     */
    public SystemProperty(Property p, Field f) {
        this.name = p.value();
        // A system property already set wins over the annotation's default.
        this.value = System.getProperty(name, p.defaultValue());
        map(p, f);
    }

    /**
     * Takes the description of the setting from its annotation and field; the value is kept.
     */
    public SystemProperty map(Property p, Field f) {
        // An empty label falls back to the setting's name.
        label = Utils.isEmpty(p.label()) ? p.value() : p.label();
        section = p.section();
        defaultValue = p.defaultValue();
        secure = p.secure();
        // Order matters: an explicit type wins, then secure, then the field's Java type, so a
        // secure int without a type becomes password, a char field text, an int or Integer number.
        if (!Utils.isEmpty(p.type())) {
            type = p.type();
        } else if (p.secure()) {
            type = "password";
        } else if (f.getType() == boolean.class || f.getType() == Boolean.class) {
            type = "boolean";
        } else if (Number.class.isAssignableFrom(f.getType()) || (f.getType().isPrimitive() && f.getType() != char.class)) {
            type = "number";
        } else {
            type = "text";
        }
        return this;
    }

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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String toString() {
        // Masks the value of secure settings and of any row typed password, including one set that
        // way through setType.
        return name + "=" + (secure || "password".equals(type) ? "****" : value);
    }
}
