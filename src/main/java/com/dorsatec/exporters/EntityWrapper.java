/*
 * Contract for export wrappers: report the wrapped entity's class and persist it.
 */
package com.dorsatec.exporters;

import java.util.List;

public interface EntityWrapper {
    public Class getTag();

    public List<Object> save();
}
