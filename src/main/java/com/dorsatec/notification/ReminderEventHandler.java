/*
 * Handles a timed reminder event by rendering "reminder-email.ftl" with the event's data map plus
 * a "url" entry linking to the document, then queueing the resulting email.
 */
package com.dorsatec.notification;

import com.dorsatec.PermLinkBuilder;
import com.dorsatec.TimedEventHandler;
import com.dorsatec.kernel.di.In;
import com.dorsatec.template.TemplateManager;
import com.dorsatec.utils.EmailDTO;
import com.dorsatec.utils.idl.Data;

import java.util.Map;

public class ReminderEventHandler implements TimedEventHandler {

    @In
    private TemplateManager templateMgr;

    @In
    private EmailNotifier emailNotifier;

    @In
    private PermLinkBuilder build;

    @Override
    public void handle(Data data) {
        com.dorsatec.utils.EmailTemplate template = new com.dorsatec.utils.EmailTemplate(templateMgr.getTemplate("reminder-email.ftl"));
        Map map = data.getMap();
        String url;
        // docId is parsed from its string form, so a Long or a numeric string both work. Without a
        // docId the template gets an empty url.
        if (map.containsKey("docId")) {
            url = build.getViewLink(Long.valueOf(map.get("docId").toString())).getUrl();
        }
        else {
            url = "";
        }
        // The url is written into the event's own map before rendering.
        map.put("url", url);
        EmailDTO email = template.process(map);
        emailNotifier.queue(email);
    }
}
