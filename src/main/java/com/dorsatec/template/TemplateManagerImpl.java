/*
 * Turns a template name into a compiled, cached Template. On first use, init loads every layout
 * under System/templates/layouts once. getTemplate then looks for a layout-specific variant of the
 * requested file and wraps it in that layout, falling back to the plain file. The file extension
 * chooses the template engine. Compiled templates are cached under the requested name until any
 * change under System/templates empties the cache.
 */
package com.dorsatec.template;

import com.dorsatec.DocumentModel;
import com.dorsatec.Repository;
import com.dorsatec.Session;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.utils.Handler;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.Template;
import com.dorsatec.utils.easybuild.TemplateCompiler;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TemplateManagerImpl  implements TemplateManager {

    private static final Logger log = LoggerFactory.getLogger(TemplateManagerImpl.class);
    private ConcurrentMap<String, Template> cache = new ConcurrentHashMap<>();
    /**
     * Layout base name to layout source; null until init runs, which is how init tells that
     * loading has already happened.
     */
    private Map<String, String> layouts;

    @In
    private TemplateSource source;

    @In
    private Repository repo;

    /**
     * Only source is set here; repo arrives by injection, and init needs it before any template is
     * requested.
     */
    public TemplateManagerImpl(TemplateSource templateSource) {
        source = templateSource;
    }

    /**
     * Any update or delete under System/templates drops all compiled templates, so edits and
     * removals show up on the next request.
     */
    @Observer({"Document.update (node == 'System/templates')", "Document.delete (node == 'System/templates')"})
    public void clearCache() {
        cache.clear();
    }

    public synchronized void init() {
        // Synchronized: later callers wait here until the first caller has filled layouts.
        if (layouts != null) return;
        layouts = new ConcurrentHashMap<>();
        // Runs as the system, so the layouts load the same whatever the caller's rights. A layout
        // file "print.html" is stored under the key "print", and a later file with the same base
        // name replaces the earlier one.
        repo.runAsSystem((Handler) session -> {
            for (DocumentModel doc : ((Session)session).query("System/templates/layouts/*")) {
                log.info("Registering layout {}", doc);
                layouts.put(FilenameUtils.getBaseName(doc.getFilename()), doc.content().readString());
            }
        });
    }

    public Template getTemplate(String name) {
        init();
        String filename = name;
        Template template = cache.get(name);
        if (template != null) return template;
        try {
            String content = null;
            String layout;
            // Layouts are tried in the map's iteration order and the first one with a variant
            // wins. For "invoice.ftl" and layout "print", the candidate path is
            // "invoice_print.ftl".
            for (Iterator<String> iterator = layouts.keySet().iterator();iterator.hasNext();) {
                layout = iterator.next();
                String ext = FilenameUtils.getExtension(name);
                String base = FilenameUtils.getBaseName(name);
                String path = base + "_" + layout + "." + ext;
                content = source.getTemplateSource(path);
                if (!Is.empty(content)) {
                    filename = path;
                    log.info("Compiling template {} using  layout {}", name, layout);
                    content = new TemplateCompiler().compile(layouts.get(layout), content);
                    return getTemplate(name, filename, content);
                }
            }
            if (Is.empty(content)) {
                content = source.getTemplateSource(name);
            }
            // Returns null when neither a variant nor the plain file has content.
            if (Is.empty(content)) return null;
            return getTemplate(name, filename, content);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Template getTemplate(String name, String filename, String content) throws IOException, ClassNotFoundException {
        Template template;
        // The engine is chosen by the requested name's extension. An unknown extension throws, and
        // getTemplate wraps that in another RuntimeException.
        if (name.endsWith(".ftl")) {
            template = new FreemarkerTemplate(filename, content);
        } else if (name.endsWith(".gsp")) {
            template = new GroovyTemplate(filename, content);
        } else if (name.endsWith(".htm") || name.endsWith(".html") || name.endsWith(".txt")) {
            template = new HtmlTemplate(filename, content);
        } else {
            throw new RuntimeException("Unknown template extension.");
        }
        // Keyed by the requested name, not the variant path. Two threads that both miss the cache
        // may each compile, and the later put replaces the earlier one.
        cache.put(name, template);
        log.debug("{} -> {}", name, template);
        return template;
    }

}
