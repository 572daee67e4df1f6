package com.dorsatec.notification;

import com.dorsatec.utils.EmailDTO;
import com.dorsatec.utils.Template;
import com.dorsatec.utils.ValueResolver;

import freemarker.template.ObjectWrapper;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.HashMap;
import java.util.function.Supplier;

/**
 * An email template whose variables come from a ValueResolver. Like utils.EmailTemplate, the
 * rendered text starts with the header lines (Subject:, To:...), then an empty line and the body.
 */
public class EmailTemplate {

    private final Supplier<Template> template;

    public EmailTemplate(Template template) {
        this(() -> template);
    }

    /**
     * The template is asked for at each render, so a stored template's edits are used from the next email on.
     */
    public EmailTemplate(Supplier<Template> template) {
        this.template = template;
    }

    /**
     * Renders a new email for each call.
     */
    public EmailDTO render(ValueResolver resolver) {
        return new com.dorsatec.utils.EmailTemplate(template.get()).process(new Model(resolver));
    }

    /**
     * The resolver as a template model: FreeMarker reads it as a hash, Groovy and ${} interpolation
     * through get. Values a template sets itself are kept in the map and win over the resolver.
     */
    private static class Model extends HashMap<String, Object> implements TemplateHashModel {
        private final ValueResolver resolver;

        Model(ValueResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public Object get(Object key) {
            return super.containsKey(key) ? super.get(key) : resolver.resolveVariable(String.valueOf(key));
        }

        @Override
        public boolean containsKey(Object key) {
            return get(key) != null;
        }

        @Override
        public TemplateModel get(String key) throws TemplateModelException {
            return ObjectWrapper.DEFAULT_WRAPPER.wrap(get((Object) key));
        }
    }
}
