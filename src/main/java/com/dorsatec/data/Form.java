/*
 * JPA entity for a named form bound to a node, with an optional number sequence and three
 * referenced documents. The relations other than the node load lazily. Its id getters let callers
 * read a related row's key from the form itself, giving 0 or null when the relation is unset.
 */
package com.dorsatec.data;

import com.dorsatec.data.document.Document;
import com.dorsatec.data.node.Node;
import com.dorsatec.utils.Identifiable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import java.io.Serializable;

/**
 * A form that creates documents in a node; its image, script and template are documents.
 */
@Entity
@Table(name = "form")
@Audit
public class Form implements Identifiable, Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int formId;

    /**
     * Unique in the table, so two forms cannot share a name; toString prints it.
     */
    @Column(unique = true)
    private String name;

    /**
     * Stored as the enum constant's name, so constant names must fit in 16 characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    private FormType formType;

    /**
     * Loaded with the form, since a many-to-one without a fetch setting is eager.
     */
    @ManyToOne
    @JoinColumn(name = "nodeId")
    private Node node;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "autoNumberId")
    private AutoNumber autoNumber;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "imageId")
    private Document image;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "scriptId")
    private Document script;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "templateId")
    private Document template;

    @Override
    public Serializable getId() {
        return formId;
    }

    public int getFormId() {
        return formId;
    }

    /**
     * Lets the key be set by hand, although the database generates it on insert.
     */
    public void setFormId(int formId) {
        this.formId = formId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FormType getFormType() {
        return formType;
    }

    public void setFormType(FormType formType) {
        this.formType = formType;
    }

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    public AutoNumber getAutoNumber() {
        return autoNumber;
    }

    public void setAutoNumber(AutoNumber autoNumber) {
        this.autoNumber = autoNumber;
    }

    public int getAutoNumberId() {
        // 0 stands for no sequence, the same value an unsaved AutoNumber's id holds.
        return autoNumber == null ? 0 : autoNumber.getAutoNumberId();
    }

    public Document getImage() {
        return image;
    }

    public void setImage(Document image) {
        this.image = image;
    }

    public Long getImageId() {
        // A boxed Long, so a missing image reads as null rather than 0; the script and template
        // getters below do the same.
        return image == null ? null : image.getDocId();
    }

    public Document getScript() {
        return script;
    }

    public void setScript(Document script) {
        this.script = script;
    }

    public Long getScriptId() {
        return script == null ? null : script.getDocId();
    }

    public Document getTemplate() {
        return template;
    }

    public void setTemplate(Document template) {
        this.template = template;
    }

    public Long getTemplateId() {
        return template == null ? null : template.getDocId();
    }

    @Override
    public String toString() {
        return name;
    }
}
