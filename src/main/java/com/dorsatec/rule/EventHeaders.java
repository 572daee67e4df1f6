/*
 * Copies a map into a distinct HashMap type for headers.
 */
package com.dorsatec.rule;

import java.util.HashMap;
import java.util.Map;

/**
 * Event headers tagging object
 */
public class EventHeaders extends HashMap {

    public EventHeaders(Map map) {
        super(map);
    }
}
