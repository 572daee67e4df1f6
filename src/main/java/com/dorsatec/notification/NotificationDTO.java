package com.dorsatec.notification;

import com.dorsatec.DocumentModel;
import com.dorsatec.PermLinkBuilder;
import com.dorsatec.data.document.DocumentAllocation;
import com.dorsatec.data.document.DocumentNote;
import com.dorsatec.kernel.Kernel;

import java.io.Serializable;
import java.util.Map;

/**
 * The model a notification template sees as "dto": the document, the allocation or note the
 * notification is about, the link to view the document and the notification's properties.
 */
public class NotificationDTO {

    private DocumentModel doc;
    private DocumentAllocation allocation;
    private DocumentNote note;
    private Map<String, Serializable> properties;

    public static NotificationDTO getDto(DocumentModel doc) {
        NotificationDTO dto = new NotificationDTO();
        dto.doc = doc;
        return dto;
    }

    public static NotificationDTO getDto(DocumentAllocation alloc, DocumentModel doc) {
        NotificationDTO dto = getDto(doc);
        dto.allocation = alloc;
        return dto;
    }

    public static NotificationDTO getDto(DocumentNote note, DocumentModel doc) {
        NotificationDTO dto = getDto(doc);
        dto.note = note;
        return dto;
    }

    public DocumentModel getDoc() {
        return doc;
    }

    public DocumentAllocation getAllocation() {
        return allocation;
    }

    public DocumentNote getNote() {
        return note;
    }

    /**
     * The link to the document in the web viewer.
     */
    public String getUrl() {
        return Kernel.get(PermLinkBuilder.class).getViewLink(doc).getUrl();
    }

    public Map<String, Serializable> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Serializable> properties) {
        this.properties = properties;
    }
}
