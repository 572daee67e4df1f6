/*
 * Wraps a Groovy SimpleTemplateEngine template that is compiled once from a source string. Each
 * render binds the given map and writes the output to a string. Compile errors come out of the
 * constructor, and write errors come out of render as unchecked exceptions.
 */
package com.dorsatec.template;

import com.dorsatec.utils.Template;

import groovy.text.SimpleTemplateEngine;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

public class GroovyTemplate implements Template {

    private final groovy.text.Template _tpl;
    private final String name;

    public GroovyTemplate(String name, String source) throws IOException, ClassNotFoundException {
        this.name = name;
        SimpleTemplateEngine engine = new SimpleTemplateEngine();
        _tpl = engine.createTemplate(source);
    }

    public String getName() {
        return name;
    }

    @Override
    public String render(Map rootMap) {
        final StringWriter output = new StringWriter();
        try {
            _tpl.make(rootMap).writeTo(output);
            return output.getBuffer().toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
