/*
 * Turns a notification rule fired for a document into queued emails. The public notify with a
 * Notification resolves recipient parties through getParties and builds one NotificationDTO per
 * party. It then hands each party to the Party-based notify, which expands groups into their
 * users, checks the address and renders the named template. The rendered result goes onto the
 * EmailNotifier queue. The injected TemplateManager, EmailNotifier, DbManager and PartyResolver
 * are shared by all calls.
 */
package com.dorsatec.notification;

import com.dorsatec.DocumentModel;
import com.dorsatec.data.Notification;
import com.dorsatec.data.document.DocumentAllocation;
import com.dorsatec.data.document.DocumentNote;
import com.dorsatec.data.party.Contact;
import com.dorsatec.data.party.Group;
import com.dorsatec.data.party.Party;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.resolvers.PartyResolver;
import com.dorsatec.template.TemplateManager;
import com.dorsatec.utils.EmailDTO;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.Template;
import com.dorsatec.utils.TreeNode;
import com.dorsatec.utils.Utils;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for notifying users of various things.
 *
 */
@Service
@AutoStart(role = "notification")
public class NotificationServiceImpl implements NotificationService {


    private static final Logger log = LoggerFactory.getLogger(NotificationServiceImpl.class);

    /**
     * Non tree related events
     */
    private List<Notification> global = new CopyOnWriteArrayList<>();

    /**
     * Tree related notifications
     */
    private Map<String, TreeNode<Notification>> notifications = new ConcurrentHashMap<>();

    /**
     * Template manager
     */
    @In
    private TemplateManager mgr;

    /**
     * Email notification queue
     */
    @In
    private EmailNotifier notifier;

    /**
     * Used only to load the DocumentNote referenced by the "noteId" property.
     */
    @In
    private DbManager db;

    /**
     * Expands a PARTY-type notification's party reference into concrete parties.
     */
    @In
    private PartyResolver parties;

    /**
     * Wraps the template looked up by name in an EmailTemplate so it can be processed into an
     * EmailDTO.
     */
    private static com.dorsatec.utils.EmailTemplate get(TemplateManager mgr, String templateName) {
        return new com.dorsatec.utils.EmailTemplate(mgr.getTemplate(templateName));
    }


    /**
     * Notifies a list of users based on notification's notification type and template
     *
     * @param doc       document to be used for notification
     * @param notification notification details
     * @param alloc     if any, current allocation associated with document
     */
    @Override
    public void notify(Notification notification, DocumentModel doc, DocumentAllocation alloc, Map<String, Serializable> properties) {
        // The note is loaded once before the loop, so every recipient sees the same note.
        DocumentNote note = null;
        if (properties.containsKey("noteId")) {
            note = db.load(DocumentNote.class, properties.get("noteId"));
        }
        for (Party party : getParties(notification, doc, alloc)) {
            NotificationDTO dto;
            // The DTO source is picked by precedence: an allocation wins over a note, and a note
            // wins over the bare document. With both alloc and noteId present, the note is loaded
            // but not used for the DTO.
            if (alloc != null) {
                dto = NotificationDTO.getDto(alloc, doc);
            }
            else if (note != null) {
                dto = NotificationDTO.getDto(note, doc);
            }
            else {
                dto = NotificationDTO.getDto(doc);
            }
            // The caller's properties map is attached to each DTO, including the "noteId" entry,
            // so templates can read extra values.
            dto.setProperties(properties);
            notify(party, dto, notification.getTemplate());
        }
    }

    private List<Party> getParties(Notification notification, DocumentModel doc, DocumentAllocation alloc) {
        // Each notification type picks one recipient source. The five single-recipient cases wrap
        // one party in a list, and EMAIL and INDEX build an ad hoc Contact from an address.
        switch (notification.getType()) {
            case PARTY:
                return parties.resolveParties(notification.getParty());
            case EMAIL:
                return Utils.toList(new Party[]{new Contact(notification.getEmail())});
            case CURRENT_USERS:
                return doc.parties().getAll();
            case CREATOR:
                return Utils.toList(new Party[]{doc.getDoc().getCreatedBy()});
            case OWNER:
                return Utils.toList(new Party[]{doc.getDoc().getOwner()});
            case ALLOCATION_CREATOR:
                return Utils.toList(new Party[]{alloc.getCreatedBy()});
            case ALLOCATION_USER:
                return Utils.toList(new Party[]{alloc.getUser()});
            case INDEX:
                return Utils.toList(new Party[]{new Contact(doc.metadata().get(notification.getIndexName()))});
        }
        // Reached only when no case returns, and the empty list makes the caller's loop send
        // nothing.
        return Collections.emptyList();
    }

    /**
     * Notifies parties the user based on notification data transfer object
     *
     * @param user     user
     * @param dto data transfer object
     * @param template template name
     */
    @Override
    public void notify(Party user, NotificationDTO dto, String template) {
        // Both stay null for party types other than User, Contact and Group, so such parties end
        // at the empty-email check below.
        String email = null;
        String sms = null;

        if (user instanceof User) {
            email = ((User) user).getEmail();
            sms = ((User) user).getMobile();
        }
        else if (user instanceof Contact) {
            email = ((Contact) user).getEmail();
            sms = ((Contact) user).getMobile();
        }
        else if (user instanceof Group) {
            // Groups are expanded one level: each member goes back through this same overload,
            // since the arguments match (Party, NotificationDTO, String). A group of two where one
            // user lacks an email queues one email and logs the other.
            for (User u : ((Group) user).getUsers()) {
                notify(u, dto, template);
            }
            return;
        }

        // Recipients without a usable address are skipped with a log entry rather than an
        // exception, so one bad party does not stop the caller's loop.
        if (Is.empty(email)) {
            log.debug("Cannot send email to: {} no email address specified", user);
            return;
        }
        if (!Is.email(email)) {
            log.warn("Cannot send email to: {} invalid email address specified: {}", user, email);
            return;
        }
        log.trace("Sending notification to {}  ({}) ", user, template);
        // A missing template is treated as a configuration error. It throws and aborts
        // notification of any remaining parties in the calling loop.
        Template temp = mgr.getTemplate(template);
        if (temp == null) {
            throw new IllegalArgumentException("Could not find template: " + template);
        }

        com.dorsatec.utils.EmailTemplate t = new com.dorsatec.utils.EmailTemplate(temp);
        EmailDTO e = t.process(Utils.toMap(new Object[]{
                "email", email,
                "dto", dto,
                "sms", sms == null ? "" : sms + "@sms.local"

        }));
        // Queuing only. The EmailNotifier handles delivery later.
        notifier.queue(e);
    }

    /**
     * Notifies a specific user using a template
     *
     * @param user     user
     * @param template template name
     * @param dto data transfer object
     */
    public void notify(User user, String template, NotificationDTO dto) {
        // This variant takes a User directly, so there is no group expansion. Its checks go
        // through the Utils helpers, and an invalid address is logged at debug level rather than
        // warn.
        if (Utils.isEmpty(user.getEmail())) {
            log.debug("Cannot send email to: {} no email address specified", user);
            return;
        }
        if (!Utils.validateEmail(user.getEmail())) {
            log.debug("Cannot send email to: {} invalid email address specified", user);
            return;
        }
        log.debug("Sending notification to {} using {} ", user, template);
        Template tpl = mgr.getTemplate(template);
        if (tpl == null) {
            throw new IllegalArgumentException("Could not find template: " + template);
        }
        com.dorsatec.utils.EmailTemplate t = new com.dorsatec.utils.EmailTemplate(tpl);
        // Builds the same three-key model as the Party-based notify, so the same templates work
        // with either entry point.
        EmailDTO email = t.process(Utils.toMap(new Object[]{
                "email", user.getEmail(),
                "dto", dto,
                "sms", user.getMobile() == null ? "" : user.getMobile() + "@sms.local"
        }));

        notifier.queue(email);
    }

}
