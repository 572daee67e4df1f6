package com.dorsatec.kernel.monitoring;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.javasimon.Counter;
import org.javasimon.SimonManager;

/**
 * Named counters and gauges (Javasimon counters, sampled each minute by the monitoring service)
 * and named metrics such as the LongMeter of messages and the LongTimer of HTTP requests.
 */
public class Monitoring {

    /**
     * Names of the counters used as gauges: they hold a level, averaged rather than summed.
     */
    public static Set<String> GAUGES = ConcurrentHashMap.newKeySet();

    private static final Map<String, Object> metrics = new ConcurrentHashMap<>();

    public static Counter getCounter(String name) {
        return SimonManager.getCounter(name);
    }

    public static Counter getGauge(String name) {
        GAUGES.add(name);
        return SimonManager.getCounter(name);
    }

    /**
     * The metric of that name, created with the type's no-argument constructor on first use.
     */
    public static <T> T getMetric(Class<T> type, String name) {
        return type.cast(metrics.computeIfAbsent(name, n -> {
            try {
                return type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create metric " + name + " of " + type, e);
            }
        }));
    }
}
