/*
 * JPA entity for a named document template: the node it belongs to as a full path string, the path
 * of its document, a meta model loaded with the row, and a type. Its id is generated and has no
 * setter, so only saving assigns it.
 */
package com.dorsatec.data;

import com.dorsatec.data.node.MetaModel;
import com.dorsatec.data.security.Permission;
import com.dorsatec.data.security.Requires;
import com.dorsatec.utils.Identifiable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import java.io.Serializable;

/**
 * A document template offered in a node; documentPath is "_empty_" for a template without a document.
 */
@Entity
@Table(name = "template")
@Audit
@Requires(Permission.TEMPLATE_ADMIN)
public class Template implements Identifiable, Serializable {

    /**
     * Boxed, so it is null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer templateId;

    /**
     * Unique in the table; toString prints it.
     */
    @Column(unique = true)
    private String name;

    /**
     * Full path of the node.
     */
    private String node;

    private String documentPath;

    /**
     * Loaded eagerly with the template, as a many-to-one without a fetch setting is.
     */
    @ManyToOne
    @JoinColumn(name = "metaModelId")
    private MetaModel metaModel;

    /**
     * Stored as the enum constant's name, at most 32 characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private TemplateType type;

    @Override
    public Serializable getId() {
        return templateId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNode() {
        return node;
    }

    /**
     * Takes a path, not a node entity; nothing here checks that it names an existing node.
     */
    public void setNode(String node) {
        this.node = node;
    }

    public String getDocumentPath() {
        return documentPath;
    }

    public void setDocumentPath(String documentPath) {
        this.documentPath = documentPath;
    }

    public MetaModel getMetaModel() {
        return metaModel;
    }

    public void setMetaModel(MetaModel metaModel) {
        this.metaModel = metaModel;
    }

    public TemplateType getType() {
        return type;
    }

    public void setType(TemplateType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return name;
    }
}
