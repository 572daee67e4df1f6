/*
 * A HashMap that starts as a copy of the given map's entries.
 */
package com.dorsatec.workflow;

import java.util.HashMap;
import java.util.Map;

public class WorkflowContext<K, V> extends HashMap<K, V> {
    public WorkflowContext(Map<? extends K, ? extends V> map) {
        super(map);
    }
}
