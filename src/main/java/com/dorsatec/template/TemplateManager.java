package com.dorsatec.template;

import com.dorsatec.utils.Template;

/**
 * Compiled templates by name (the extension picks the engine), kept in a cache.
 */
public interface TemplateManager {

    /**
     * The template of that name, or null when there is none.
     */
    Template getTemplate(String name);
}
