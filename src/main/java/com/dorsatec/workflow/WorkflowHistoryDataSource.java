/*
 * Exposes workflow history rows as the "WorkflowHistory" virtual query source. expandQuery first
 * adds a workflow filter from the path and parses date values. query then turns the query into
 * Hibernate criteria over WorkflowHistory, maps each row to a result map with position, workflow,
 * allocation and durations, and collects the document ids. joinDocuments uses the search index to
 * filter rows by the query's predicates and, when other columns are selected, merges each
 * document's indexed fields into its row. The database and index services are taken from the
 * Kernel at construction.
 */
package com.dorsatec.workflow;

import com.dorsatec.data.WorkflowHistory;
import com.dorsatec.data.party.User;
import com.dorsatec.index.IndexingService;
import com.dorsatec.index.LuceneQueryVisitor;
import com.dorsatec.index.QueryDataSource;
import com.dorsatec.index.SearchResults;
import com.dorsatec.index.VirtualDataSource;
import com.dorsatec.index.query.DocumentDataSource;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.pql.CriteriaQueryWalker;
import com.dorsatec.pql.Predicate;
import com.dorsatec.pql.Query;
import com.dorsatec.pql.QueryColumn;
import com.dorsatec.pql.QueryPredicate;
import com.dorsatec.pql.VirtualNode;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.calendar.BusinessCalendar;
import com.dorsatec.utils.calendar.SmartDateValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;

@VirtualDataSource("WorkflowHistory")
public class WorkflowHistoryDataSource implements QueryDataSource {
    /**
     * Columns owned by this source: they are ignored in the index query, and selecting only these
     * needs no document fetch.
     */
    public static final Collection<String> COLUMNS = Collections.unmodifiableList(new ArrayList<>(
            Arrays.asList("docid", "start", "end", "duration", "durationmillis", "position", "businessduration", "allocation", "workflow")));
    /**
     * Maps query column names to WorkflowHistory property names for the criteria walker; filled
     * once in the static block.
     */
    private static final Map<String, String> CRITERIA_COLUMNS = new HashMap<>();
    /**
     * Calendar used to count business hours for the businessDuration column.
     */
    private final BusinessCalendar businessCal = new BusinessCalendar();
    private DbManager db;
    private IndexingService index;

    static {
        CRITERIA_COLUMNS.put("start", "startDate");
        CRITERIA_COLUMNS.put("end", "endDate");
        CRITERIA_COLUMNS.put("docid", "docId");
    }

    public WorkflowHistoryDataSource() {
        db = Kernel.get(DbManager.class);
        index = Kernel.get(IndexingService.class);
    }

    @Override
    public Stream<Map<String, Object>> query(Query query) throws Exception {
        Criteria criteria = db.createCriteria(WorkflowHistory.class);

        CriteriaQueryWalker filterBuilder = new CriteriaQueryWalker(CRITERIA_COLUMNS);
        // expandQuery changes and returns the same query object, so its added workflow predicate
        // and parsed dates also reach joinDocuments.
        filterBuilder.walkQuery(expandQuery(query));
        filterBuilder.getResult().forEach(criteria::add);

        List<Map<String, Object>> results = new ArrayList<>();
        Set<Long> docIds = new HashSet<>();
        // An empty path places no workflow restriction on the rows.
        String workflow = ((VirtualNode) query.getNode()).getPath();

        for (WorkflowHistory history : (List<WorkflowHistory>) criteria.list()) {
            // When the engine returns no node, position falls back to the raw node id and workflow
            // to null.
            WorkflowNode node = Kernel.get(WorkflowEngine.class).getWorkflowNode(history.getWorkflowNodeId());
            // A path names the workflow: rows of other workflows are left out.
            if (!Is.empty(workflow) && (node == null || !workflow.equalsIgnoreCase(node.getWorkflow().getName()))) {
                continue;
            }

            // Ids are collected only for kept rows, so the index step searches just these
            // documents.
            docIds.add(history.getDocId());
            Map<String, Object> result = new HashMap<>();
            result.put("docId", history.getDocId());
            result.put("start", history.getStartDate());
            result.put("end", history.getEndDate());
            result.put("position", node == null ? history.getWorkflowNodeId() : node.getLabel());
            result.put("workflow", node == null ? null : node.getWorkflow().getName());
            result.put("allocation", history.getAllocation() != null ? history.getAllocation().getParty().getName() : null);
            // Only closed entries get durations; open ones get null in all three keys, so every
            // row has the same keys. For example, 09:00 to 10:30 gives durationMillis 5400000 and
            // getDurationString(5400).
            if (history.getEndDate() != null) {
                long duration = history.getEndDate().getTime() - history.getStartDate().getTime();
                long businessDuration = businessCal.durationInHours(history.getStartDate(), history.getEndDate());
                result.put("durationMillis", duration);
                result.put("duration", DateUtils.getDurationString(duration / 1000));
                result.put("businessDuration", businessDuration + " business hours");
            }
            else {
                result.put("durationMillis", null);
                result.put("duration", null);
                result.put("businessDuration", null);
            }

            results.add(result);
        }

        return joinDocuments(query, results.stream(), docIds);
    }

    private Stream<Map<String, Object>> joinDocuments(
            Query query, Stream<Map<String, Object>> output, Set<Long> docIds)
            throws Exception {

        // Any predicate, including the workflow predicate added by expandQuery, marks the rows for
        // document filtering.
        boolean filterOnDocuments = query.getPredicates().size() > 0;
        boolean fetchDocuments = shouldFetchDocumentIndexes(query);

        // With no document filter and no document columns, the history rows are returned as they
        // are, without touching the index.
        if (!fetchDocuments && !filterOnDocuments) {
            return output;
        }

        LuceneQueryVisitor<Map<String, Object>> luceneQueryVisitor = new LuceneQueryVisitor<>();
        // The query is reused for the index: its virtual node is dropped, an IN restriction on the
        // collected ids is added, and this source's columns are ignored.
        query.setNode(null);
        query.add("document", docIds, Predicate.IN);
        luceneQueryVisitor.ignoreIndexes(COLUMNS).walkQuery(query);

        com.dorsatec.index.Query<Map<String, Object>> luceneQuery =
                luceneQueryVisitor.getResult().user(Kernel.safeGet(User.class)).start(0).limit(Integer.MAX_VALUE);

        // When the index query holds only the document id restriction, the index filter step is
        // skipped.
        if (luceneQuery.getFields().size() == 1) {
            filterOnDocuments = false;
        }

        if (filterOnDocuments) {
            // Index hits narrow docIds in place, which also limits the later fetch; rows whose
            // docId is not among the hits are filtered out.
            SearchResults docSearch = index.search(luceneQuery);

            docIds.retainAll(docSearch.getDocIds());
            output = output.filter(d -> docIds.contains(d.get("docId")));
        }

        // Nothing is fetched when no ids remain.
        if (fetchDocuments && !docIds.isEmpty()) {
            // Keys are parsed through Double, so a docId printing as "42" or "42.0" becomes 42L; a
            // repeated docId in the results makes toMap throw IllegalStateException.
            Map<Long, Map<String, Object>> documents = Kernel.get(DocumentDataSource.class)
                    .query(
                            luceneQuery,
                            "d.docId IN (" + StringUtils.join(docIds, ",") + ")")
                    .stream()
                    .collect(
                            Collectors.toMap(
                                    doc -> Double.valueOf(doc.get("docId").toString()).longValue(),
                                    doc -> doc));

            // peek runs lazily as rows are consumed; putIfAbsent keeps the history value when a
            // document field has the same key.
            output =
                    output.peek(
                            d -> {
                                if (documents.get(d.get("docId")) != null) {
                                    documents
                                            .get(d.get("docId"))
                                            .forEach(d::putIfAbsent);
                                }
                            });
        }

        return output;
    }

    private boolean shouldFetchDocumentIndexes(Query query) {
        // A * selector always requires the document fields.
        if (query.getSelectors().contains(QueryColumn.name("*"))) {
            return true;
        }

        // Only the first custom index of each column selector is checked against COLUMNS; any
        // selector naming another column means document fields must be fetched.
        Set<String> documentSelectors =
                query.getSelectors().stream()
                        .filter(
                                sel ->
                                        sel instanceof QueryColumn
                                                && !COLUMNS.contains(
                                                sel.getCustomIndexes()
                                                        .get(0)
                                                        .toLowerCase()))
                        .flatMap(sel -> sel.getCustomIndexes().stream())
                        .collect(Collectors.toSet());

        return !documentSelectors.isEmpty();
    }

    /**
     * Adds a workflow constraint taken from the query's path and converts string date
     * values of start/end/created predicates into dates.
     *
     * @param query The query to expand.
     * @return The expanded query.
     */
    private Query expandQuery(Query query) {
        if (!Is.empty(((VirtualNode) query.getNode()).getPath())) {
            String workflowName = ((VirtualNode) query.getNode()).getPath();
            query.add("workflow", workflowName, Predicate.EQUALS);
        }

        // Only string values are converted, so predicates that already hold dates are left
        // unchanged.
        for (QueryPredicate p : query.getPredicates()) {
            if ((p.getColumn().equalsIgnoreCase("start") || p.getColumn().equalsIgnoreCase("end")
                    || p.getColumn().equalsIgnoreCase("created")) && p.getValue() instanceof String) {
                // More than two values is read as a range: values 1 and 2 are parsed as the
                // bounds, and the rebuilt array starts with the column itself.
                if (p.getValues().size() > 2) {
                    p.setValues(new Object[] {
                            QueryColumn.name(p.getColumn()),
                            SmartDateValue.getDate(p.getValues().get(1).toString()),
                            SmartDateValue.getDate(p.getValues().get(2).toString())
                    });
                }
                else {
                    p.setValues(new Object[] {QueryColumn.name(p.getColumn()),
                            SmartDateValue.getDate(p.getValue().toString())});
                }
            }
        }
        return query;
    }

}
