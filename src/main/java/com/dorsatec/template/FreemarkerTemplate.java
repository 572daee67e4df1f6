package com.dorsatec.template;

import com.dorsatec.utils.Template;

import freemarker.cache.ClassTemplateLoader;
import freemarker.cache.MultiTemplateLoader;
import freemarker.cache.TemplateLoader;
import freemarker.template.Configuration;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FreemarkerTemplate implements Template {

    private static final Logger log = LoggerFactory.getLogger(TemplateManagerImpl.class);
    private Configuration cfg = new Configuration();
    private final freemarker.template.Template template;
    private String name;

    /**
     * Each instance gets its own Configuration whose first loader returns the given source
     * for templateName, so the source is parsed as templateName.
     */
    public FreemarkerTemplate(String templateName, String source) throws IOException {
        name = templateName;
        TemplateLoader loader = new TemplateLoaderImpl(source);
        ClassTemplateLoader ctl = new ClassTemplateLoader(TemplateManagerImpl.class, "");
        // Order matters: the in-memory loader answers templateName first, so classpath templates
        // next to TemplateManagerImpl are consulted only for other names.
        TemplateLoader[] loaders = new TemplateLoader[] { loader, ctl };
        MultiTemplateLoader mtl = new MultiTemplateLoader(loaders);
        cfg.setTemplateLoader(mtl);
        // Localized lookup is turned off so the name is used as given, without locale suffixes
        // being tried.
        cfg.setLocalizedLookup(false);
        template = cfg.getTemplate(templateName);
    }

    public String getName() {
        return name;
    }

    public String render(Map rootMap) {
        final StringWriter output = new StringWriter();
        try {
            template.process(rootMap, output);
            return output.getBuffer().toString();
        } catch (Exception e) {
            // Any FreeMarker or IO failure during processing is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Serves the one source string for the template's own name only; a fixed last-modified of
     * 0 means the cached copy never looks stale.
     */
    private class TemplateLoaderImpl implements TemplateLoader  {

        private final String _templateSource;

        public TemplateLoaderImpl(String templateSource) {
            _templateSource = templateSource;
        }

        @Override
        public Object findTemplateSource(String name) throws IOException {
            return name.equals(FreemarkerTemplate.this.name) ? name : null;
        }

        @Override
        public long getLastModified(Object templateSource) {
            return 0;
        }

        @Override
        public Reader getReader(Object templatePath, String encoding) throws IOException {
            return new StringReader(_templateSource);
        }

        @Override
        public void closeTemplateSource(Object templateSource) throws IOException {
            // do nothing
        }
    }

}
