/*
 * Loads QueueHistoryAggregate rows for a date range and groups them into QueueAggregation objects
 * keyed by queue id or user id. Rows with a null userId are the queue-level rows used by the queue
 * reports, while rows with a userId feed the user reports. Each query method filters with
 * inclusive createdDate bounds and passes its rows to groupByKey, which builds one
 * QueueAggregation per distinct key. Granularity carries the formatter that callers use as the
 * bucket key and the label shown on chart axes.
 */
package com.dorsatec.allocation;

import com.dorsatec.data.QueueHistoryAggregate;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.Pair;
import com.dorsatec.utils.Utils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import static org.hibernate.criterion.Restrictions.conjunction;
import static org.hibernate.criterion.Restrictions.ge;
import static org.hibernate.criterion.Restrictions.isNull;
import static org.hibernate.criterion.Restrictions.le;

@Service
public class QueueReportService {
    /**
     * Patterns come through Utils.prop, which is given these patterns and property keys.
     */
    public static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern(Utils.prop("dd.MM.yyyy", "queue.report.date.group"));
    public static final DateTimeFormatter DATE_FORMAT_HOUR = DateTimeFormat.forPattern(Utils.prop("dd.MM.yyyy HH:00", "queue.report.date.group_hour"));
    /**
     * The 01 is literal text rather than a date field, so every day of a month formats to the same
     * key, grouping rows by month.
     */
    public static final DateTimeFormatter DATE_FORMAT_MONTH = DateTimeFormat.forPattern(Utils.prop("01.MM.yyyy", "queue.report.date.group_month"));
    @In private DbManager db;

    /**
     * Each value pairs the formatter that names its buckets with a display name that the charts
     * use as the x-axis label.
     */
    public static enum Granularity {
        HOUR         (DATE_FORMAT_HOUR, "Hour"),
        DAY           (DATE_FORMAT, "Day"),
        MONTH       (DATE_FORMAT_MONTH, "Month");

        public final DateTimeFormatter dateFormat;
        public final String name;
        private Granularity(DateTimeFormatter formatter, String name) {
            this.dateFormat = formatter;
            this.name = name;
        }
    }


    /**
     * Criteria query ordered by queueId. A null queueIds list skips the queue filter, and each
     * extra criterion is ANDed on.
     */
    public List<QueueHistoryAggregate> getReport(List<Integer> queueIds, List<Criterion> criterions) {
        Criteria criteria = db.createCriteria(QueueHistoryAggregate.class).addOrder(Order.asc("queueId"));
        if (queueIds != null) {
            criteria.add(Restrictions.in("queueId", queueIds));
        }
        criterions.forEach(criteria::add);

        // the row's queue and user are joined in with their eager properties: one row per property otherwise
        return criteria
        .setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY)
        .list();
    }

    /**
     * Keeps only rows with a null userId, with createdDate inclusive at both ends.
     */
    public Map<Number, QueueAggregation> getQueuesReport(List<Integer> queueIds, Date rangeStart, Date rangeEnd) {
        List<QueueHistoryAggregate> queues = getReport(queueIds,
                Utils.toList(
                        isNull("userId"),
                        conjunction().add(ge("createdDate", rangeStart)).add(le("createdDate", rangeEnd))));

        return groupByKey(queues, QueueHistoryAggregate::getQueueId);
    }

    public QueueAggregation getQueueReport(int queueId, Date rangeStart, Date rangeEnd) {
        // Returns null when the queue has no rows in the range.
        return getQueuesReport(Utils.toList(queueId), rangeStart, rangeEnd).get(queueId);
    }

    public Map<Number, QueueAggregation> getQueuesReport(Date rangeStart, Date rangeEnd) {
        return getQueuesReport(null, rangeStart, rangeEnd);
    }

    /**
     * User rows from every queue, grouped by user, so one user's aggregate spans all queues.
     */
    public Map<Number, QueueAggregation> getUsersReport(Date rangeStart, Date rangeEnd) {
        List<QueueHistoryAggregate> queues = db.query(QueueHistoryAggregate.class,
                "SELECT q FROM QueueHistoryAggregate q\n" +
                "WHERE (q.userId IS NOT NULL) AND (q.createdDate >= :start AND q.createdDate <= :end)",
                "start", rangeStart, "end", rangeEnd);

        return groupByKey(queues, QueueHistoryAggregate::getUserId);
    }

    public Map<Number, QueueAggregation> getUsersReportForQueue(int queueId, Date rangeStart, Date rangeEnd) {
        List<QueueHistoryAggregate> queues = db.query(QueueHistoryAggregate.class,
                "SELECT q FROM QueueHistoryAggregate q\n" +
                "WHERE (q.queueId = :queueId) AND (q.userId IS NOT NULL) AND (q.createdDate >= :start AND q.createdDate <= :end)",
                "queueId", queueId, "start", rangeStart, "end", rangeEnd);

        return groupByKey(queues, QueueHistoryAggregate::getUserId);
    }

    public QueueAggregation getUserReport(int userId, Date rangeStart, Date rangeEnd) {
        List<QueueHistoryAggregate> queues = db.query(QueueHistoryAggregate.class,
                "SELECT q FROM QueueHistoryAggregate q\n" +
                "WHERE (q.userId = :userId) AND (q.createdDate >= :start AND q.createdDate <= :end)",
                "userId", userId, "start", rangeStart, "end", rangeEnd);

        // The userId equality already excludes null user ids, which groupByKey would reject.
        return groupByKey(queues, QueueHistoryAggregate::getUserId).get(userId);
    }

    /**
     * Rows for one user in one queue, left ungrouped so the caller picks the key through
     * DetailGroupBuilder.
     */
    public DetailGroupBuilder getDetailReport(int queueId, int userId, Date rangeStart, Date rangeEnd) {
        return new DetailGroupBuilder(db.query(QueueHistoryAggregate.class,
                "SELECT q FROM QueueHistoryAggregate q\n" +
                "WHERE (q.userId = :userId) AND (q.queueId = :queueId) AND (q.createdDate >= :start AND q.createdDate <= :end)",
                "queueId", queueId, "userId", userId, "start", rangeStart, "end", rangeEnd));
    }

    public static class DetailGroupBuilder {
        private final List<QueueHistoryAggregate> data;

        public DetailGroupBuilder(List<QueueHistoryAggregate> data) {
            this.data = data;
        }

        public Map<Number, QueueAggregation> groupByUser() {
            return groupByKey(data, QueueHistoryAggregate::getUserId);
        }

        public Map<Number, QueueAggregation> groupByQueue() {
            return groupByKey(data, QueueHistoryAggregate::getQueueId);
        }
    }


    /**
     * Groups rows by key and wraps each group in a QueueAggregation. Collectors.groupingBy throws
     * NullPointerException on a null key, so every row must have the key set. The resulting map
     * has no defined iteration order.
     */
    private static Map<Number, QueueAggregation> groupByKey(List<QueueHistoryAggregate> data, Function<QueueHistoryAggregate, Number> key) {
        return data.stream()
                .collect(Collectors.groupingBy(key))
                .entrySet()
                .stream()
                .map(e -> Pair.of((Number) e.getKey(), new QueueAggregation(e.getValue())))
                .collect(Collectors.toMap(Pair::getKey, Pair::getValue));
    }
}
