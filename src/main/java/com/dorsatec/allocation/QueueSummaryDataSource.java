/*
 * Exposes the queue aggregate statistics as a virtual "queue" data source for PQL queries. query()
 * takes the queue and granularity predicates out of the query and turns the date predicates into
 * Hibernate criteria on createdDate. It then fetches the report from QueueReportService and groups
 * it by date at the chosen granularity. Each group becomes one row, holding the requested columns
 * or every column in COLUMNS for a match-all selector. The predicates are read and removed in a
 * fixed order: queues, granularity, dates.
 */
package com.dorsatec.allocation;

import com.dorsatec.data.party.QueueConfig;
import com.dorsatec.index.QueryDataSource;
import com.dorsatec.index.QueryException;
import com.dorsatec.index.VirtualDataSource;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.pql.CriteriaQueryWalker;
import com.dorsatec.pql.MatchAllColumn;
import com.dorsatec.pql.Query;
import com.dorsatec.pql.QueryColumn;
import com.dorsatec.pql.QueryPredicate;
import com.dorsatec.pql.VirtualNode;
import com.dorsatec.utils.CollectionUtils;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.calendar.SmartDateValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.hibernate.criterion.Criterion;

@VirtualDataSource("queue")
public class QueueSummaryDataSource implements QueryDataSource {

    private QueueReportService queueReportService;
    private DbManager db;

    /**
     * Column names used when the query selects all columns; parseValue accepts exactly these
     * names, in any case.
     */
    public static final String[] COLUMNS = {"date", "time_avg", "time_median", "time_95", "processed", "skipped", "taken", "currentsize", "sla", "user", "queue"};

    public QueueSummaryDataSource() {
        queueReportService = Kernel.get(QueueReportService.class);
        db =  Kernel.get(DbManager.class);
    }

    @Override
    public Stream<Map<String, Object>> query(Query query) throws Exception {
        // Runs first because it removes the queue predicates, so the later criteria walk never
        // sees them.
        List<Integer> queueIds = parseQueues(query).stream().map(QueueConfig::getQueueId).collect(Collectors.toList());
        List<Map<String, Object>> results = new ArrayList<>();

        QueueReportService.Granularity granularity = getGranularity(query);

        // A match-all selector expands to every name in COLUMNS; other selectors add their own
        // index names. The set removes duplicates, and the row keys keep the spelling used in the
        // query.
        Set<String> columns = (Set<String>) query.getSelectors().stream().flatMap(field -> {
            if (field instanceof MatchAllColumn) {
                return Arrays.stream(COLUMNS);
            }
            return field.getCustomIndexes().stream();
        }).collect(Collectors.toSet());

        List<Criterion> search = buildDateCriteria(query);
        QueueAggregation report = new QueueAggregation(queueReportService.getReport(queueIds, search));

        // Generate and return results
        for (Map.Entry<String, QueueAggregation> record : report.getGroupedByDate(granularity).entrySet()) {
            Map<String, Object> document = new HashMap<>();
            for (String key : columns) {
                document.put(key, parseValue(key, record.getValue()));
            }
            results.add(document);
        }

        return results.stream();
    }

    private Object parseValue(String key, QueueAggregation record) throws Exception {
        switch (key.toLowerCase()) {
            case "date":
                return record.getCreatedDate();
            case "time_avg":
                return record.getAvgTime();
            case "time_median":
                return record.getMedianTime();
            case "time_95":
                return record.getPercentile();
            case "processed":
                return record.getCompletedCount();
            case "skipped":
                return record.getSkippedCount();
            case "taken":
                return record.getTakenCount();
            case "currentsize":
                return record.getCurrentSize();
            case "sla":
                return record.getInSla();
            case "user":
                return record.getUserName();
            case "queue":
                return record.getQueueName();
            default:
                // A requested column outside COLUMNS fails the whole query.
                throw new Exception("Unknown column: " + key);
        }
    }

    private List<Criterion> buildDateCriteria(Query query) {
        // Translate the date predicates into more usable criteria variables
        for (QueryPredicate predicate : query.getPredicates()) {
            if(predicate.getColumn().equals("date")) {
                // More than two values are read as a range: values 1 and 2 are the two bounds, and
                // value 0 is treated as the column. Otherwise the single value is the date. In
                // both cases value 0 is replaced by the date column, and the date text is resolved
                // through SmartDateValue.
                if(predicate.getValues().size() > 2) {
                    predicate.setValues(new Object[]{
                        QueryColumn.name("date"),
                        SmartDateValue.getDate(predicate.getValues().get(1).toString()),
                        SmartDateValue.getDate(predicate.getValues().get(2).toString())
                    });
                } else {
                    predicate.setValues(new Object[]{
                        QueryColumn.name("date"),
                        SmartDateValue.getDate(predicate.getValue().toString())
                    });
                }
            }
        }

        // Build Hibernate specific criteria from the PQL parameters
        CriteriaQueryWalker date = new CriteriaQueryWalker(CollectionUtils.map("date", "createdDate"));
        date.walkQuery(query);
        return date.getResult();
    }

    private QueueReportService.Granularity getGranularity(Query query) {
        // Find the user definition of time granularity
        List<QueryPredicate> granularity = query.getPredicates("granularity");

        // Determine the specificity of the report, by default make it more granular
        if (!Is.empty(granularity)) {
            // Removed so that the criteria walk in buildDateCriteria does not treat granularity as
            // a filter. The value is upper-cased to match the enum name, e.g. "day" becomes DAY; a
            // name with no matching constant makes valueOf throw IllegalArgumentException.
            query.removeParameter(granularity.get(0));

            return QueueReportService.Granularity
                .valueOf(granularity.get(0).getRight().toString().toUpperCase());
        } else {
            return QueueReportService.Granularity.DAY;
        }
    }

    private List<QueueConfig> parseQueues(Query query) throws QueryException {
        List<QueueConfig> queues = new ArrayList<>();

        for (QueryPredicate queuePredicate : query.getPredicates("queue")) {
            // Only equality and IN predicates add queues; any other predicate kind adds nothing,
            // but it is still removed from the query.
            switch (queuePredicate.getPredicate()) {
                case EQUALS:
                    queues.add(resolveQueue(queuePredicate.getRight().toString()));
                    break;
                case IN:
                    for (String queue : (List<String>) queuePredicate.getRight()) {
                        queues.add(resolveQueue(queue));
                    }
                    break;
                default:
                    break;
            }

            query.removeParameter(queuePredicate);
        }

        // With no queue predicates, the data source path names the queue. If that path is empty
        // too, every configured queue is reported.
        if (queues.isEmpty()) {
            String queue = ((VirtualNode)query.getNode()).getPath();

            if (!Is.empty(queue)) {
                queues.add(resolveQueue(queue));
            }
        }

        return (queues.isEmpty()) ? db.list(QueueConfig.class) : queues;
    }

    private QueueConfig resolveQueue(String queue) throws QueryException {
        // An unknown queue name raises QueryException, so the whole query fails instead of
        // silently dropping that queue.
        QueueConfig queueConfig = db.resolve(QueueConfig.class, queue);

        if (queueConfig == null) {
            throw new QueryException("Unknown queue: " + queue);
        }

        return queueConfig;
    }

}
