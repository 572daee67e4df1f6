package com.dorsatec.template;

/**
 * Where template sources are read from.
 */
public interface TemplateSource {

    /**
     * The source of the template at that path; empty when there is none.
     */
    String getTemplateSource(String path);
}
