package com.dorsatec.notification;

import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.template.HtmlTemplate;
import com.dorsatec.template.TemplateManager;
import com.dorsatec.utils.EmailDTO;
import com.dorsatec.utils.Template;

import java.util.Map;

import org.apache.commons.io.FilenameUtils;

/**
 * Email templates from the TemplateManager. A name without an extension is looked up as a
 * FreeMarker, Groovy, HTML and text template, in that order.
 */
@Service
public class EmailTemplateManager {

    private static final String[] EXTENSIONS = {"ftl", "gsp", "html", "txt"};

    @In
    private TemplateManager templates;

    /**
     * The named template rendered with the values, or null when there is no such template.
     */
    public EmailDTO process(String templateName, Map values) {
        Template template = find(templateName);
        return template == null ? null : new com.dorsatec.utils.EmailTemplate(template).process(values);
    }

    public EmailTemplate getTemplate(String templateName) {
        Template template = find(templateName);
        if (template == null) {
            throw new IllegalArgumentException("Could not find template: " + templateName);
        }
        return new EmailTemplate(() -> find(templateName));
    }

    /**
     * A template given as its text, with ${name} placeholders.
     */
    public EmailTemplate getTemplateFromBody(String body) {
        return new EmailTemplate(new HtmlTemplate("body", body == null ? "" : body));
    }

    private Template find(String name) {
        if (!FilenameUtils.getExtension(name).isEmpty()) {
            return templates.getTemplate(name);
        }
        for (String ext : EXTENSIONS) {
            Template template = templates.getTemplate(name + "." + ext);
            if (template != null) {
                return template;
            }
        }
        return null;
    }
}
