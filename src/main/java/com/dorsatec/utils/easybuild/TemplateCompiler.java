package com.dorsatec.utils.easybuild;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Merges a page into a layout. The page may define named sections, {{#name}}...{{/name}}; the rest of the page is
 * the section "body". Each {{name}} placeholder in the layout is replaced by the prefix registered for that name,
 * the page's section and the suffix for that name. Placeholders that name neither a section nor a prefix or
 * suffix are left as they are (so client-side {{...}} templates survive).
 */
public class TemplateCompiler {

    private static final Pattern SECTION = Pattern.compile("\\{\\{#(\\w+)\\}\\}(.*?)\\{\\{/\\1\\}\\}", Pattern.DOTALL);
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{(\\w+)\\}\\}");

    private final Map<String, String> prefixes = new HashMap<>();
    private final Map<String, String> suffixes = new HashMap<>();

    public Map<String, String> getPrefixes() {
        return prefixes;
    }

    public Map<String, String> getSuffixes() {
        return suffixes;
    }

    public String compile(String layout, String body) {
        Map<String, String> sections = new LinkedHashMap<>();
        Matcher m = SECTION.matcher(body);
        StringBuffer rest = new StringBuffer();
        while (m.find()) {
            sections.put(m.group(1), m.group(2));
            m.appendReplacement(rest, "");
        }
        m.appendTail(rest);
        sections.putIfAbsent("body", rest.toString());

        Matcher p = PLACEHOLDER.matcher(layout);
        StringBuffer out = new StringBuffer();
        while (p.find()) {
            String name = p.group(1);
            String value = p.group();
            if (sections.containsKey(name) || prefixes.containsKey(name) || suffixes.containsKey(name)) {
                value = prefixes.getOrDefault(name, "") + sections.getOrDefault(name, "") + suffixes.getOrDefault(name, "");
            }
            p.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        p.appendTail(out);
        return out.toString();
    }
}
