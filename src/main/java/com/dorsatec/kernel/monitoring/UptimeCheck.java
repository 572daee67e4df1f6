package com.dorsatec.kernel.monitoring;

import java.lang.management.ManagementFactory;

/**
 * Reports how long the JVM has run, e.g. "2d 3h 15m".
 */
public class UptimeCheck extends HealthCheck {

    @Override
    public Health check() {
        long minutes = ManagementFactory.getRuntimeMXBean().getUptime() / 60000;
        return Health.good("Uptime", (minutes / 1440) + "d " + (minutes / 60 % 24) + "h " + (minutes % 60) + "m");
    }
}
