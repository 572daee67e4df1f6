package com.dorsatec.kernel.monitoring;

import java.util.ArrayList;
import java.util.List;

/**
 * A series of points at one resolution (a minute, an hour or a day), keeping the latest
 * {@code capacity} points. Each value added also goes into the coarser series, if any.
 */
public class Samples {

    private long resolution;
    private int capacity;
    private int function;
    private List<Point> points = new ArrayList<>();
    private Samples coarser;
    private boolean trimmed;

    Samples(long resolution, int capacity, int function, Samples coarser) {
        this.resolution = resolution;
        this.capacity = capacity;
        this.function = function;
        this.coarser = coarser;
    }

    public synchronized void add(long value) {
        long time = System.currentTimeMillis() / resolution * resolution;
        Point last = points.isEmpty() ? null : points.get(points.size() - 1);
        if (last != null && last.time == time) {
            last.count++;
            last.value = function == SamplesSet.FUNCTION_AVG ? last.value + (value - last.value) / last.count : last.value + value;
        } else {
            points.add(new Point(time, value));
            if (points.size() > capacity) {
                points.remove(0);
                trimmed = true;
            }
        }
        if (coarser != null) coarser.add(value);
    }

    public synchronized Iterable<Point> getValues() {
        return new ArrayList<>(points);
    }

    Samples getCoarser() {
        return coarser;
    }

    /**
     * Whether the series still holds every point from start on.
     */
    synchronized boolean covers(long start) {
        return !trimmed || points.get(0).time <= start;
    }

    /**
     * The sum and the number of the points in [start, end).
     */
    synchronized long[] aggregate(long start, long end) {
        long sum = 0, n = 0;
        for (Point p : points) {
            if (p.time + resolution > start && p.time < end) {
                sum += p.value;
                n++;
            }
        }
        return new long[] {sum, n};
    }

    public static class Point {

        private long time;
        private long value;
        private int count = 1;

        Point(long time, long value) {
            this.time = time;
            this.value = value;
        }

        public long getTime() {
            return time;
        }

        public long getValue() {
            return value;
        }
    }
}
