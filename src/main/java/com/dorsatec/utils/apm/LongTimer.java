package com.dorsatec.utils.apm;

import java.util.Arrays;

/**
 * Durations in milliseconds (for example of HTTP requests): the rate over the last hour and the percentiles of the
 * most recent 1000. Registered in the kernel's Monitoring and fed with update(ms).
 */
public class LongTimer extends LongMeter {

    private final long[] samples = new long[1000];
    private int count;

    public synchronized void update(long ms) {
        mark();
        samples[count++ % samples.length] = ms;
    }

    public synchronized long get95thPercentile() {
        int n = Math.min(count, samples.length);
        if (n == 0) return 0;
        long[] sorted = Arrays.copyOf(samples, n);
        Arrays.sort(sorted);
        return sorted[(int) Math.ceil(n * 0.95) - 1];
    }

    /**
     * Average per minute over the last hour; null before anything was timed.
     */
    public Double getRatePerMinute() {
        synchronized (this) {
            if (count == 0) return null;
        }
        return lastHour() / 60.0;
    }

    @Override
    public synchronized String toString() {
        int n = Math.min(count, samples.length);
        long sum = 0;
        for (int i = 0; i < n; i++) sum += samples[i];
        return "requests/hour=" + lastHour() + ", avg=" + (n == 0 ? 0 : sum / n) + "ms, 95%=" + get95thPercentile() + "ms";
    }
}
