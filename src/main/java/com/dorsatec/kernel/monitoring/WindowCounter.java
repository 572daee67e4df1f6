package com.dorsatec.kernel.monitoring;

/**
 * Counts events over a sliding window of whole minutes, one bucket a minute.
 */
public class WindowCounter {

    private final int minutes;
    private final int[] buckets;
    private long lastMinute;

    public WindowCounter(int minutes) {
        this.minutes = Math.max(minutes, 1);
        this.buckets = new int[this.minutes];
    }

    public synchronized void increase() {
        buckets[(int) (roll() % minutes)]++;
    }

    public synchronized int getCurrent() {
        roll();
        int total = 0;
        for (int count : buckets) total += count;
        return total;
    }

    /**
     * Empties the buckets of the minutes passed since the last call and answers the current minute.
     */
    private long roll() {
        long now = System.currentTimeMillis() / 60000;
        for (long m = Math.max(lastMinute + 1, now - minutes + 1); m <= now; m++) buckets[(int) (m % minutes)] = 0;
        lastMinute = Math.max(lastMinute, now);
        return now;
    }

    @Override
    public String toString() {
        return getCurrent() + " in " + minutes + "m";
    }
}
