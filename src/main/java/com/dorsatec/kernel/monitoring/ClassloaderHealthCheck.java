package com.dorsatec.kernel.monitoring;

import com.dorsatec.utils.Utils;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;

/**
 * Loaded classes; a count above health.classes.threshold (50000 by default) points at a class
 * loader leak, e.g. scripts compiled over and over.
 */
public class ClassloaderHealthCheck extends HealthCheck {

    @Override
    public Health check() {
        ClassLoadingMXBean bean = ManagementFactory.getClassLoadingMXBean();
        String description = "loaded=" + bean.getLoadedClassCount() + ", unloaded=" + bean.getUnloadedClassCount();
        if (bean.getLoadedClassCount() > Utils.prop(50000, "health.classes.threshold")) {
            return Health.warning("Classes", description);
        }
        return Health.good("Classes", description);
    }
}
