/*
 * Reports heap in use as a percentage of the maximum heap, and is degraded past a configurable
 * threshold.
 */
package com.dorsatec.kernel.monitoring;

import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Utils;

/**
 * Heap in use against the maximum heap; degraded above health.memory.threshold percent (90 by
 * default).
 */
public class MemoryHealthCheck extends HealthCheck {

    @Override
    public Health check() {
        Runtime rt = Runtime.getRuntime();
        long used = rt.totalMemory() - rt.freeMemory();
        // Integer arithmetic truncates: 909 MB used of 1000 MB gives 90, which does not exceed the
        // default 90 and stays good, while 950 MB gives 95 and is degraded.
        long percent = used * 100 / rt.maxMemory();
        String description = FileUtils.formatBytes(used) + " of " + FileUtils.formatBytes(rt.maxMemory()) + " (" + percent + "%)";
        if (percent > Utils.prop(90, "health.memory.threshold")) {
            return Health.degraded("Memory", description);
        }
        return Health.good("Memory", description);
    }
}
