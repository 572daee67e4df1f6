/*
 * Hands out documents from work queues defined by QueueConfig records, and records how long each
 * document stays taken and how queues perform. start loads every config into either a plain queue
 * or, when its query contains "$", a per-user template that take interpolates and caches in
 * virtualInstances. take strips the display suffix, resolves a Queue, pulls a doc id from its
 * buffer, dispatches a "take" event, audits it and writes a QueueHistory row that endHistory later
 * closes. Each Queue refills its bounded buffer from an index query, applying a compiled filter
 * and a time-expiring cache of taken ids. An hourly job turns the QueueHistory rows into per-user
 * and per-queue QueueHistoryAggregate rows.
 */
package com.dorsatec.allocation;

import com.dorsatec.DocumentDetail;
import com.dorsatec.DocumentModel;
import com.dorsatec.Repository;
import com.dorsatec.Session;
import com.dorsatec.data.QueueHistory;
import com.dorsatec.data.QueueHistoryAggregate;
import com.dorsatec.data.document.DocumentAudit;
import com.dorsatec.data.party.QueueConfig;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Permission;
import com.dorsatec.index.ListDocIdOutputFormat;
import com.dorsatec.index.Query;
import com.dorsatec.index.QueryResults;
import com.dorsatec.index.QueryService;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbConfig;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.schedule.Schedule;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.pql.PQL;
import com.dorsatec.security.SecurityService;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Expression;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.Handler;
import com.dorsatec.utils.ResponseHandler;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.ValidationUtils;
import com.dorsatec.web.Authenticate;
import com.dorsatec.web.InboxItem;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Iterables;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
@Path("queue")
@Authenticate
@Produces(MediaType.APPLICATION_JSON)
public class QueueService {

    private static final Logger log = LoggerFactory.getLogger(QueueService.class);

    /**
     * Cron expression for minute 0 of every hour, driving doHourlyAggregation.
     */
    private static final String HOURLY = "0 * * * *";
    /**
     * Accepted values of a queue's "aggregate" property, matched by checkAggregationTime and
     * getStartDate.
     */
    private static final String HOURLY_INTERVAL = "hourly";
    private static final String DAILY_INTERVAL = "daily";
    private static final String WEEKLY_INTERVAL = "weekly";

    @In
    private Repository repo;

    @In
    private QueryService queryService;

    @In
    private DbManager db;

    @In
    private DbConfig dbConfig;

    @In
    private SecurityService security;

    /**
     * Plain queues keyed by config name; it stays null until start has run, and getQueues checks
     * for that.
     */
    private Map<String, Queue> queues;

    /**
     * Templates whose query contains "$"; take never polls them directly, it builds per-user
     * instances from them.
     */
    private Map<String, Queue> virtualQueues;

    /**
     * Interpolated instances keyed by the final query string, so users whose values produce the
     * same query share one buffer and one taken cache.
     */
    private Map<String, Queue> virtualInstances;

    /**
     * Runs at startup and on every QueueConfig create, update or remove event. Each run builds
     * fresh maps before assigning them, which also drops every buffered id, taken cache and
     * virtual instance.
     */
    @Start
    @Observer({"QueueConfig.create", "QueueConfig.update", "QueueConfig.remove"})
    public void start() {
        Map<String,Queue> queues = new ConcurrentHashMap<>();
        Map<String,Queue> virtualQueues = new ConcurrentHashMap<>();

        for (QueueConfig config : db.list(QueueConfig.class)) {
            // A "$" marks a query holding placeholders that only get values from the calling user.
            if (config.getQuery().contains("$")) {
                virtualQueues.put(config.getName(), new Queue(config));
            } else {
                queues.put(config.getName(), new Queue(config));
            }
        }

        this.queues = queues;
        this.virtualQueues = virtualQueues;
        this.virtualInstances = new ConcurrentHashMap<>();
    }

    public List<String> getQueues() {
        if (queues == null) {
            return Collections.emptyList();
        }

        // Plain queue names come first, followed by the template names.
        List list = new ArrayList<>(this.queues.keySet());
        list.addAll(virtualQueues.keySet());

        return list;
    }

    @GET
    @Path("list")
    public List<String> list() {
        User user =  Kernel.get(User.class);
        // On this sequential stream the identity list collects every entry, and the combiner only
        // matters for parallel streams. Each entry reads like "Claims (12)", and getSize may run
        // the index query to get that number.
        return Stream.concat(queues.values().stream(), virtualQueues.values().stream()).reduce(new ArrayList(), (list, queue) -> {
            boolean hasPermission =  security.has(user, queue.config, Permission.QUEUE_TAKE);
            // Queues whose reportOnly property is "true" are hidden from takers, but they are
            // still aggregated hourly.
            boolean onlyReporting = queue.config.getProperty("reportOnly") != null && queue.config.getProperty("reportOnly").equals("true");

            if (hasPermission && !onlyReporting) {
                list.add(queue.name + " (" + queue.getSize() + ")");
            }

            return list;
        }, (a, b) -> {
            a.addAll(b);
            return a;
        });
    }

    @GET
    @Path("{queue}/size")
    public long getSize(@PathParam("queue") String name) {
        // Only plain queues are looked up, so a template name or an unknown name yields 0.
        Queue queue = queues.get(name);
        if (queue != null) {
            return queue.getSize();
        }
        return 0l;
    }

    @GET
    @Path("take/{queue}")
    public DocumentDetail take(@PathParam("queue") String queueName) {
        // Extract out the {queue} string
        String queue = queueName.replaceAll("\\s*\\(\\d+\\)$", "").trim();

        // The loop repeats only when the inner take gets null from session.getDocument. An empty
        // queue throws a ValidationException instead, which ends the loop.
        return repo.runAs(Kernel.get(User.class), (ResponseHandler<DocumentDetail, Session>) given -> {
            Session session = (Session)given;

            DocumentModel doc = null;
            while (doc == null) {
                doc =  take(session, queue);
            }

            doc.dispatch("take", Utils.toMap("queue", queue));
            doc.audits().add("TAKEN", "Taken from queue: " + queue);
            // Only the plain map is searched, so a document taken from a virtual queue gets a null
            // Queue here and no history row is written.
            createHistory(doc, queues.get(queue), session.getUser());

            return doc.getDocumentDetail();
        });
    }

    /**
     * Maps a queue name to a concrete Queue and takes one document id from it, building a per-user
     * instance from a template when needed.
     */
    private DocumentModel take(Session session, String queue) {
        Queue selected;

        // Why do I only check the query?
        // Because that is the actual query that is being executed..
        // All the filters are just to refine the results of the query
        // So if the query has changed, then we have to rebuild
        if (virtualQueues.containsKey(queue)) {
            Queue virtual = virtualQueues.get(queue);
            User user = Kernel.get(User.class);
            String query = virtual.getQuery();

            // The key is the query after interpolation, so two users with equal values reuse the
            // same instance.
            if (virtualInstances.containsKey(query)) {
                selected = virtualInstances.get(query);
            } else {
                // The filter is interpolated for this user, and the name gets a user suffix such
                // as "Claims(alice)". This constructor leaves config null, so only the template
                // carries configuration.
                selected = new Queue(
                    query, // The query is now immutable since it has been interpolated with the values
                    ExpressionUtils.interpolate(virtual.config.getFilter(), user),
                    virtual.name + "(" + user.getName() + ")",
                    virtual.config.getSize(),
                    virtual.config.getTimeout()
                );

                virtualInstances.put(query, selected);
            }
        } else {
            selected = queues.get(queue);
        }

        // A name that is neither plain nor virtual fails validation here.
        ValidationUtils.notNull(selected, "Invalid queue: " + queue);

        Long docId = selected.take();
        if (docId == null) {
            throw new ValidationException("Queue is empty");
        }

        return session.getDocument(docId);
    }

    /**
     * Reads the configs from the database on each call instead of using the in-memory maps, and
     * returns one inbox entry for each queue the user may take from.
     */
    public List getQueueItems(User user) {
        List<InboxItem> items = new ArrayList<>();
        for (QueueConfig config : db.list(QueueConfig.class)) {
            if (!security.has(user, config, Permission.QUEUE_TAKE)) {
                continue;
            }

            InboxItem item = new InboxItem();
            item.setGroup("Queue");
            item.setIndex(config.getName());
            // The queue id is negated for the docId, so queue 7 appears as -7.
            item.setDocId(-1 * (config.getQueueId()));
            item.setFilename(config.getName());

            items.add(item);
        }
        return items;
    }

    /**
     * Closes the newest open history row for the document by stamping its end date and, when
     * given, the audit id. It does nothing when no row is open.
     */
    public void endHistory(long docId, DocumentAudit audit, User user) {
        QueueHistory history = getCurrentQueueHistory(docId);
        if (history != null) {
            history.setEndDate(DateUtils.now());
            if (audit != null) {
                history.setAuditId(audit.getAuditId());
            }
            db.update(history);
        }
    }

    /**
     * Returns null without writing anything when no queue was resolved.
     */
    protected QueueHistory createHistory(DocumentModel doc, Queue queue, User user) {
        if (queue == null) {
            return null;
        }

        QueueHistory history = new QueueHistory();
        history.setQueueId(queue.config.getQueueId());
        history.setUserId(user.getUserId());
        history.setDocId(doc.getDocId());
        history.setStartDate(DateUtils.now());

        Kernel.<DbManager>get(DbManager.class).insert(history);
        return history;
    }

    /**
     * A row is open while endDate is null. Sorting by descending id makes the most recent open row
     * win if there are several.
     */
    protected QueueHistory getCurrentQueueHistory(long docId) {
        return db.firstResult(
            QueueHistory.class,
            "FROM QueueHistory WHERE endDate IS NULL AND docId = :docId ORDER BY queueHistoryId DESC",
            "docId", docId
        );
    }

    @Schedule(HOURLY)
    public void doHourlyAggregation() {
        // Runs with system rights over plain queues and virtual templates; writeAggregateStats
        // decides for each queue whether it is due.
        repo.runAsSystem((Handler<Session>) input -> {
            Stream.concat(queues.values().stream(), virtualQueues.values().stream()).forEach(this::writeAggregateStats);
        });
    }

    /**
     * Counts taken, SLA-met and completed items and the average duration in seconds for one queue,
     * grouped per user or in total. For each result row it then fetches the sorted durations of
     * completed items to add the 95th percentile and the median.
     */
    private List<Map> collectAggregates(Timestamp dateRangeStart, Timestamp dateRangeEnd, long queueId, long sla, String slaType, boolean groupByUser) {
        String dateDiff;
        String slaDateDiff; // the createdDate of the document, may not be the date it was added to the queue
        String intCastType;

        // Picks the seconds-difference syntax per dialect, with a MySQL-style timestampdiff as the
        // fallback. The cast type differs because a bigint cast is not accepted there.
        if (dbConfig.isPostgresql()) {
            dateDiff = "EXTRACT(epoch FROM endDate - startDate)";
            slaDateDiff = (slaType != null && slaType.equals("createdDate")) ? "EXTRACT(epoch FROM endDate - doc.createdDate)" : dateDiff;
            intCastType = "bigint";
        } else if (dbConfig.isMssql()) {
            dateDiff = "datediff(second, startDate, endDate)";
            slaDateDiff = (slaType != null && slaType.equals("createdDate")) ? "datediff(second, doc.createdDate, endDate)" : dateDiff;
            intCastType = "bigint";
        } else {
            dateDiff = "timestampdiff(second, startDate, endDate)";
            slaDateDiff = (slaType != null && slaType.equals("createdDate")) ? "timestampdiff(second, doc.createdDate, endDate)" : dateDiff;
            intCastType = "unsigned";
        }

        // Returns only completed rows, sorted by duration, which is the input for takePercentile.
        // The userId filter is added only in per-user mode.
        String percentileQuery = new StringBuilder()
            .append("SELECT ").append(dateDiff).append(" AS avgDate\n")
            .append("FROM queue_history AS qh\n")
            .append("WHERE (").append(groupByUser ? "userId = :userId AND " : "").append("queueId = :queueId)\n")
            .append("   AND (startDate >= :startDate AND startDate <= :endDate) AND (endDate IS NOT NULL)\n")
            .append("ORDER BY avgDate")
            .toString();

        // Each count is a correlated subquery that repeats the queue (and user) match and the
        // start-date window. Open rows have a null duration, so they fail the SLA comparison and
        // are skipped by AVG; durations of 10s and 15s give AVG 12.5, which CEILING raises to 13.
        String query = new StringBuilder()
            .append("SELECT qh.queueId, ").append(groupByUser ? "qh.userId, " : "").append("\n")
            .append("\t(SELECT COUNT(*) FROM queue_history AS taken WHERE (taken.queueId = qh.queueId ").append(groupByUser ? "AND taken.userId = qh.userId" : "").append(")\n")
            .append("\t\tAND (taken.startDate >= :startDate AND taken.startDate <= :endDate)) AS takenCount,\n")
            .append("   (SELECT COUNT(*) FROM queue_history AS sla\n")
            .append("    JOIN document AS doc ON doc.docid = sla.docid\n" )
            .append("    WHERE (sla.queueId = qh.queueId ").append(groupByUser ? "AND sla.userId = qh.userId" : "").append(")\n")
            .append("\t\tAND (sla.startDate >= :startDate AND sla.startDate <= :endDate)\n")
            .append("\t\tAND (").append(slaDateDiff).append(" <= :sla)) AS slaMetCount,\n")
            .append("\t(SELECT COUNT(*) FROM queue_history AS completed WHERE (completed.queueId = qh.queueId ").append(groupByUser ? "AND completed.userId = qh.userId" : "").append(")\n")
            .append("\t\tAND (completed.startDate >= :startDate AND completed.startDate <= :endDate)\n")
            .append("\t\tAND (completed.endDate IS NOT NULL)) AS completedCount,\n")
            .append("\tCAST(CEILING(AVG(").append(dateDiff).append(")) AS ").append(intCastType).append(") AS avgTime\n")
            .append("FROM queue_history AS qh\n")
            .append("WHERE qh.queueId = :queueId AND (qh.startDate >= :startDate) AND (qh.startDate <= :endDate)\n")
            .append("GROUP BY qh.queueId").append(groupByUser ? ", qh.userId" : "")
            .toString();

        // The same map feeds both queries, and the loop adds userId to it for each result row; in
        // totals mode that value is null.
        Map params = Utils.toMap("startDate", dateRangeStart, "endDate", dateRangeEnd, "sla", sla, "queueId", queueId);
        List<Map> results = db.querySqlNamed(query, params);

        for(Map<String, Object> kv: results) {
            params.put("userId", kv.get("userId"));
            List<Map> data = db.querySqlNamed(percentileQuery, params);
            List<Number> avgDatesList = new ArrayList<>();
            for (Map m: data) {
                avgDatesList.add((Number)m.get("avgDate"));
            }
            // With no completed rows in the window, both figures fall back to 0.
            if(avgDatesList.size() > 0) {
                kv.put("percentile", (long)Math.ceil(Utils.takePercentile(avgDatesList, 95)));
                kv.put("medianTime", (long)Math.ceil(Utils.takePercentile(avgDatesList, 50)));
            } else {
                kv.put("percentile", 0L);
                kv.put("medianTime", 0L);
            }

        }
        return results;
    }

    private boolean checkAggregationTime(Queue queue) {
        String interval = queue.config.getProperty("aggregate");
        // Called hourly. A daily queue aggregates in the midnight hour, and a weekly queue in the
        // midnight hour of Monday. getProperty must be non-null, which the containsKey check in
        // writeAggregateStats ensures.
        return interval.equals(HOURLY_INTERVAL) ||
                (interval.equals(DAILY_INTERVAL) && DateTime.now().getHourOfDay() == 0) ||
                (interval.equals(WEEKLY_INTERVAL) && DateTime.now().getDayOfWeek() == DateTimeConstants.MONDAY && DateTime.now().getHourOfDay() == 0);
    }

    /**
     * Returns the window start one interval before fromDate, so an hourly run at 14:00 covers
     * 13:00 to 14:00. Unknown values never reach this from writeAggregateStats, because
     * checkAggregationTime returns false for them.
     */
    private Timestamp getStartDate(DateTime fromDate, String intervalProperty) {
        if (intervalProperty.equals(HOURLY_INTERVAL)) {
            return new Timestamp(fromDate.minusHours(1).getMillis());
        } else if (intervalProperty.equals(DAILY_INTERVAL)) {
            return new Timestamp(fromDate.minusDays(1).getMillis());
        } else if (intervalProperty.equals(WEEKLY_INTERVAL)) {
            return new Timestamp(fromDate.minusWeeks(1).getMillis());
        } else {
            throw new IllegalArgumentException("Invalid interval: " + intervalProperty);
        }
    }

    private void writeAggregateStats(Queue queue) {
        // The containsKey test comes first so checkAggregationTime never reads a missing property.
        if (queue.config.getProperties().containsKey("aggregate") && checkAggregationTime(queue)) {
            String aggInterval = queue.config.getProperty("aggregate");
            DateTime currentTime = DateTime.now();
            doAggregation(getStartDate(currentTime, aggInterval), new Timestamp(currentTime.getMillis()), queue);
        }
    }

    private void doAggregation(Timestamp fromDate, Timestamp toDate, Queue queue) {
        long sla;
        try {
            // A missing or non-numeric sla property makes parseLong throw, which falls back to 0,
            // so only durations of zero seconds or less count as met.
            sla = Long.parseLong(queue.config.getProperty("sla"), 10);
        } catch (NumberFormatException e) {
            sla = 0L;
        }
        String slaType = queue.config.getProperty("slaType");

        // Two passes give one row per user plus one total row per queue. Total rows have no
        // userId, so setUserId receives null.
        List<Map> userAggregates = collectAggregates(fromDate, toDate, queue.config.getQueueId(), sla, slaType, true);
        List<Map> totals = collectAggregates(fromDate, toDate, queue.config.getQueueId(), sla, slaType, false);

        Iterable<Map> allAggregates = Iterables.concat(userAggregates, totals);

        for (Map aggregate : allAggregates) {
            QueueHistoryAggregate historyAggregate = new QueueHistoryAggregate();
            historyAggregate.setUserId((Integer)Utils.def(aggregate.get("userId"), null));
            historyAggregate.setCreatedDate(DateTime.now().toDate());
            // getSize may rerun the index query to refresh this count.
            historyAggregate.setCurrentSize(queue.getSize());
            historyAggregate.setQueue(queue.config);
            historyAggregate.setInSla(((Number)aggregate.get("slaMetCount")).longValue());
            historyAggregate.setPercentile((Long)Utils.def(aggregate.get("percentile"),0L));
            historyAggregate.setMedianTime((Long)Utils.def(aggregate.get("medianTime"),0L));
            historyAggregate.setTakenCount(((Number)aggregate.get("takenCount")).longValue());
            historyAggregate.setCompletedCount(((Number)aggregate.get("completedCount")).longValue());
            historyAggregate.setAvgTime(((Number)Utils.def(aggregate.get("avgTime"),0L)).longValue());
            db.insert(historyAggregate);
        }
    }

    /**
     * Buffers document ids from an index query in a bounded queue. An id handed out stays in the
     * taken cache for the configured timeout in minutes, and fill skips it while it is there.
     */
    private class Queue {

        QueueConfig config;
        private BlockingQueue<Long> queue;
        private Cache taken;
        private Expression expr;
        private String queryString;
        private String name;
        /**
         * -1 means the size has not been counted yet, so the next getSize runs the query.
         */
        private AtomicLong currentSize = new AtomicLong(-1);

        public Queue(QueueConfig config) {
            this(config.getQuery(), config.getFilter(), config.getName(), config.getSize(), config.getTimeout());
            this.config = config;
        }

        public Queue(String query, String filter, String name, int size, int timeout) {
            // The capacity is twice the configured size, and fill stops loading ids once it is
            // full.
            this.queue = new ArrayBlockingQueue<Long>(size * 2);
            this.queryString = query;
            this.name = name;

            // The filter is compiled once: as PQL when pql.enable (default true) is on and the
            // text is valid PQL, otherwise with ExpressionUtils. An empty filter leaves expr null,
            // which accepts every document.
            if (!Utils.isEmpty(filter)) {
                if (Utils.prop(true, "pql.enable") && PQL.isValid(filter)) {
                    this.expr = PQL.compile(filter);
                } else {
                    this.expr = ExpressionUtils.compile(filter);
                }
            }

            // Entries expire the given number of minutes after they are written, which makes their
            // ids available to fill again.
            this.taken = CacheBuilder.newBuilder()
                .expireAfterWrite(timeout, TimeUnit.MINUTES)
                .build();
        }

        /**
         * Take the next document off of the queue.
         */
        public Long take() {
            // poll does not block, and the buffer is only refilled once it is empty.
            Long docId = queue.poll();
            if (docId == null) {
                fill();

                docId = queue.poll();
            }

            if (docId != null) {
                taken.put(docId, true);
            }

            // When take has been called, then it means that the size has decreased
            currentSize.decrementAndGet();

            return docId;
        }

        /**
         * Returns the cached count for plain queues when it is known; otherwise it runs the full
         * index query and stores the count.
         */
        public long getSize() {
            // A virtual queue's template counts for the calling user each time, not once for all
            if (currentSize.get() != -1l && !queryString.contains("$")) {
                return currentSize.get();
            }

            // The count comes from the query result, not from the buffer, so it includes documents
            // the filter would reject.
            currentSize.set(query().getCount());
            return currentSize.get();
        }

        /**
         * Runs the query, resets the size from its count, then loads each document not taken
         * recently and adds its id when the filter returns exactly Boolean.TRUE.
         */
        public void fill() {
            QueryResults<List<Long>> results = query();

            // Update the size of the queue
            currentSize.set(results.getCount());

            for (Long docId : results.getData()) {
                // Ids taken within the timeout are skipped even if the query still returns them,
                // so two takers are not handed the same document.
                if (docId != null && taken.getIfPresent(docId) == null) {
                    DocumentModel doc = Kernel.<Session>get(Session.class).getDocument(docId);
                    if (doc != null && (this.expr == null || Boolean.TRUE.equals(this.expr.run(doc.getValueResolver())))) {
                        // offer returns false once the buffer is full, and the rest of the results
                        // are ignored until the next fill.
                        if (!queue.offer(docId)) {
                            break;
                        }
                    }
                }
            }

            log.debug("Queue {} filled to {}", this.name, queue.size());
        }

        private String getQuery() {
            // Placeholders are filled from the current user; safeGet is used because the hourly
            // job may have no user bound.
            return ExpressionUtils.interpolate(queryString, Kernel.<User>safeGet(User.class));
        }

        private QueryResults<List<Long>> query() {
            String query = getQuery();
            Query q = queryService.parse(query);
            q.setUser(Kernel.get(User.class));
            q.setFormat(new ListDocIdOutputFormat());
            // Results are capped by the queue.query.limit property, with a default of 10000.
            q.setLimit(Utils.prop(10000,"queue.query.limit"));
            QueryResults<List<Long>> results = queryService.execute(q);

            log.trace("Queue {}/{} = {}", name, queryString, results.getCount());

            return results;
        }
    }
}
