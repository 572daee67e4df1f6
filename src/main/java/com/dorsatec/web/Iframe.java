package com.dorsatec.web;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A page that shows another URL in a frame filling the window.
 */
public final class Iframe {

    private Iframe() {
    }

    public static String render(String targetUrl) {
        return "<!DOCTYPE HTML>\n<html><head><meta charset=\"utf-8\"><style>html,body,iframe{margin:0;border:0;width:100%;height:100%}</style></head>"
                + "<body><iframe src=\"" + StringEscapeUtils.escapeHtml(targetUrl) + "\"></iframe></body></html>";
    }
}
