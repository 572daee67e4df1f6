package com.dorsatec.notification;

import com.dorsatec.DocumentModel;
import com.dorsatec.data.Notification;
import com.dorsatec.data.document.DocumentAllocation;
import com.dorsatec.data.party.Party;

import java.io.Serializable;
import java.util.Map;

/**
 * Sends template based notifications (email or SMS) to parties.
 */
public interface NotificationService {

    /**
     * Notifies the recipients the notification names about the document.
     *
     * @param alloc the current allocation of the document, if any
     */
    void notify(Notification notification, DocumentModel doc, DocumentAllocation alloc, Map<String, Serializable> properties);

    /**
     * Sends the named template, with the dto as its model, to the party (to each member of a group).
     */
    void notify(Party party, NotificationDTO dto, String template);
}
