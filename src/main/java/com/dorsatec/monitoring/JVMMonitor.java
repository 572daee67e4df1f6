/*
 * Publishes heap and garbage-collection gauges, keeping the previous total GC time in a static
 * field between calls.
 */
package com.dorsatec.monitoring;

import com.dorsatec.kernel.monitoring.Monitoring;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

public class JVMMonitor {

  private static long gc;

  public static void monitor() {
    long free = Runtime.getRuntime().freeMemory();
    long used = Runtime.getRuntime().totalMemory() - free;
    Monitoring.getGauge("memory-free").set(free/1024/1024);
    Monitoring.getGauge("memory-used").set(used/1024/1024);
    long current = 0;
    for(GarbageCollectorMXBean collector: ManagementFactory.getGarbageCollectorMXBeans()) current += collector.getCollectionTime();
    double perMinute = current - gc;
    // The delta is taken as a share of one minute; e.g. 3000 ms of GC since the last call gives
    // 3000 / 60000 * 100 = 5. The first call only records the baseline.
    Double percentage = perMinute / 60000 * 100;
    if(gc > 0) Monitoring.getGauge("memory-gc").set(percentage.intValue());
    gc = current;
  }
}
