package com.dorsatec.utils.apm;

/**
 * Counts events over a sliding hour, in one-minute buckets. Registered in the kernel's Monitoring and fed with mark().
 */
public class LongMeter {

    private final long[] counts = new long[60];
    private final long[] minutes = new long[60];

    /**
     * Records one event.
     */
    public synchronized void mark() {
        long minute = System.currentTimeMillis() / 60000;
        int slot = (int) (minute % 60);
        if (minutes[slot] != minute) {
            minutes[slot] = minute;
            counts[slot] = 0;
        }
        counts[slot]++;
    }

    /**
     * Events in the last 60 minutes.
     */
    protected synchronized long lastHour() {
        long now = System.currentTimeMillis() / 60000;
        long total = 0;
        for (int i = 0; i < 60; i++) {
            if (now - minutes[i] < 60) total += counts[i];
        }
        return total;
    }

    public Double getRatePerHour() {
        return (double) lastHour();
    }
}
