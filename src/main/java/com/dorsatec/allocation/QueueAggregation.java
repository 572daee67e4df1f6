/*
 * Summarises a list of queue history rows as one set of queue metrics, and can split them into
 * sub-aggregations keyed by formatted creation date. Sums and percentiles cover every row. Size
 * and date come from the last row, and queue and user details come from the first row. So row
 * order matters, and those getters need a non-empty list.
 */
package com.dorsatec.allocation;

import com.dorsatec.data.QueueHistoryAggregate;
import com.dorsatec.utils.Pair;
import com.dorsatec.utils.Utils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class QueueAggregation {
	protected final List<QueueHistoryAggregate> group;

	QueueAggregation(List<QueueHistoryAggregate> group) {
		this.group = group;
	}
	
    /**
     * Rows whose creation dates print to the same string share a bucket. For example, with a
     * year-and-month format, rows from the 3rd and the 20th of one month merge. Key order in the
     * result is not guaranteed.
     */
    public Map<String, QueueAggregation> getGroupedByDate(QueueReportService.Granularity granularity) {
        return group.stream()
            .collect(getDateGroupCollector(granularity.dateFormat))
            .entrySet()
            .stream()
            .map(e -> Pair.of(e.getKey(), new QueueAggregation(e.getValue())))
            .collect(Collectors.toMap(Pair::getKey, Pair::getValue));
    }
    
    private static Collector<QueueHistoryAggregate, ?, Map<String, List<QueueHistoryAggregate>>> getDateGroupCollector(DateTimeFormatter format) {
        return Collectors.groupingBy(entry -> format.print(new DateTime(entry.getCreatedDate())));
    }

    public long getCurrentSize() {
        return group.get(group.size() - 1).getCurrentSize();
    }

    /**
     * The percentile is taken over the per-row medians, not over raw times. An empty group gives
     * 0.
     */
    public double getMedianTime() {
        return getPercentile(QueueHistoryAggregate::getMedianTime, 50);
    }

    public double getPercentile() {
        return getPercentile(QueueHistoryAggregate::getPercentile, 95);
    }

    /**
     * Unweighted mean of the per-row averages, truncated to a long. An empty group gives 0.
     */
    public long getAvgTime() {
        return (long) group.stream().mapToLong(QueueHistoryAggregate::getAvgTime).average().orElse(0);
    }

    private double getPercentile(Function<QueueHistoryAggregate, Number> key, int pc) {
        List<Number> values = group.stream().map(key).collect(Collectors.toList());
        return values.size() == 0 ? 0 : Utils.takePercentile(values, pc);
    }

    public long getCompletedCount() {
        return group.stream().mapToLong(QueueHistoryAggregate::getCompletedCount).sum();
    }

    /**
     * Taken minus completed: for example, 10 taken and 7 completed gives 3.
     */
    public long getSkippedCount() {
        return getTakenCount() - getCompletedCount();
    }

    public long getTakenCount() {
        return group.stream().mapToLong(QueueHistoryAggregate::getTakenCount).sum();
    }

    public Date getCreatedDate() {
        return group.get(group.size() - 1).getCreatedDate();
    }

    public long getInSla() {
        return group.stream().mapToLong(QueueHistoryAggregate::getInSla).sum();
    }

    public int getQueueId() {
        return group.get(0).getQueueId();
    }

    public String getQueueName() {
        return String.valueOf(group.get(0).getQueue().getName());
    }

    public int getUserId() {
        return group.get(0).getUserId();
    }

    /**
     * Returns "" when the first row has no user. A null name still comes out as "null" through
     * String.valueOf.
     */
    public String getUserName() {
        if (group.get(0).getUser() == null) return "";
        return String.valueOf(group.get(0).getUser().getName());
    }
}
