/*
 * Keeps the raw source and runs ExpressionUtils interpolation on every render, fed by either a map
 * or a ValueResolver. Nothing is prepared at construction, so the source is scanned afresh on each
 * call.
 */
package com.dorsatec.template;

import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.Template;
import com.dorsatec.utils.ValueResolver;

import java.util.Map;

public class HtmlTemplate implements Template {

    private final String source;
    private final String name;

    public HtmlTemplate(String name, String source) {
        this.name = name;
        this.source = source;
    }

    public String getName() {
        return name;
    }

    public String render(Map rootMap) {
        return ExpressionUtils.interpolate(source, rootMap);
    }

    public String render(ValueResolver resolver) {
        return ExpressionUtils.interpolate(source, resolver);
    }

    public String toString() {
        return "HtmlTemplate[" + name + "]";
    }
}
