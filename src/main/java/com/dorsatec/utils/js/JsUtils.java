package com.dorsatec.utils.js;

import org.apache.commons.lang.StringEscapeUtils;

public class JsUtils {

    /**
     * Escapes the text for HTML, so no markup or script in it takes effect, except that &lt;br&gt; line breaks
     * are kept.
     */
    public static String escapeXSSExcludingBreaks(String text) {
        if (text == null) return null;
        return StringEscapeUtils.escapeHtml(text).replaceAll("(?i)&lt;br\\s*/?&gt;", "<br>");
    }
}
