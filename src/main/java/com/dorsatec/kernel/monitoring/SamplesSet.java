package com.dorsatec.kernel.monitoring;

/**
 * The samples of one monitored value by minute (one day kept), hour (31 days) and day (two years).
 * FUNCTION_TOTAL sums the values that fall in one point, FUNCTION_AVG averages them.
 */
public class SamplesSet {

    public static final int FUNCTION_TOTAL = 0;
    public static final int FUNCTION_AVG = 1;

    private int function;
    private Samples minutes;

    public SamplesSet(int function) {
        this.function = function;
        Samples days = new Samples(86400000L, 730, function, null);
        Samples hours = new Samples(3600000L, 744, function, days);
        this.minutes = new Samples(60000L, 1440, function, hours);
    }

    /**
     * The per-minute series, where the latest reading is added.
     */
    public Samples getCurrent() {
        return minutes;
    }

    /**
     * "minutes" (also the default), "hours" or "days".
     */
    public Samples get(String range) {
        if ("hours".equals(range)) return minutes.getCoarser();
        if ("days".equals(range)) return minutes.getCoarser().getCoarser();
        return minutes;
    }

    /**
     * The total over the period, or the average when this set averages.
     */
    public long getForPeriod(long start, long end) {
        long[] agg = aggregate(start, end);
        if (function == FUNCTION_AVG) return agg[1] == 0 ? 0 : agg[0] / agg[1];
        return agg[0];
    }

    public long getAvgForPeriod(long start, long end) {
        long[] agg = aggregate(start, end);
        return agg[1] == 0 ? 0 : agg[0] / agg[1];
    }

    /**
     * Reads the finest series still holding the start of the period.
     */
    private long[] aggregate(long start, long end) {
        Samples samples = minutes;
        while (!samples.covers(start) && samples.getCoarser() != null) samples = samples.getCoarser();
        return samples.aggregate(start, end);
    }
}
