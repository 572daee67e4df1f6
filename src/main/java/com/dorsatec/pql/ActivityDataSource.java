/*
 * Answers a virtual "Activity" query with one row per document audit. Node, user and date values
 * in the query are first turned into stored objects and dates. User and date conditions are then
 * taken out, and the rest goes through the Lucene visitor to find matching document ids. Those
 * ids, the chosen audit types and Hibernate restrictions built from the user and date conditions
 * select DocumentAudit rows from the database. Each row becomes a map of user, date, filename,
 * node path, document id, audit text and type description.
 */
package com.dorsatec.pql;

import com.dorsatec.data.document.DocumentAudit;
import com.dorsatec.data.document.DocumentAuditType;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.party.User;
import com.dorsatec.index.IndexingService;
import com.dorsatec.index.LuceneQueryVisitor;
import com.dorsatec.index.QueryDataSource;
import com.dorsatec.index.SearchResults;
import com.dorsatec.index.VirtualDataSource;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.calendar.SmartDateValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.hibernate.Criteria;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parse a query for document activity data
 */
@VirtualDataSource("Activity")
public class ActivityDataSource implements QueryDataSource {

    private static final Logger log = LoggerFactory.getLogger(ActivityDataSource.class);

    /**
     * Both services are looked up from the kernel when an instance is created, and every query
     * that instance runs reuses them.
     */
    private DbManager db = Kernel.get(DbManager.class);
    private IndexingService index = Kernel.get(IndexingService.class);

    /**
     * Audit types whose rows count as activity; they are fixed in the constructor and applied as
     * an IN restriction on every audit fetch.
     */
    private List<DocumentAuditType> auditTypes;

    public ActivityDataSource() {

        String auditTypesProperty = Utils.prop("ALLOCATED,CHECKED_IN", "pql.data.source.activity.auditTypes");

        // The comma-separated names from Utils.prop go into a set, so a name that repeats one of
        // the three added below is kept once; with ALLOCATED,CHECKED_IN the list ends with five
        // types.
        Set<String> auditTypes = new HashSet<>(Arrays.asList(auditTypesProperty.split(",")));

        auditTypes.add("ADDED_NOTE");
        auditTypes.add("CREATED");
        auditTypes.add("IMPORTED");

        // Each name is resolved to its stored DocumentAuditType once, here, instead of on every
        // query.
        this.auditTypes = auditTypes.stream()
                                    .map(type -> db.resolve(DocumentAuditType.class, type))
                                    .collect(Collectors.toList());
    }

    @Override
    public Stream<Map<String, Object>> query(Query query) throws Exception {

        // This must run first, since it resolves the virtual node and rewrites the user and date
        // values before any predicate is read below.
        expandQuery(query);

        // User and date are audit fields, not index fields, so their predicates are taken out
        // before the query becomes a Lucene search; they are applied later as database
        // restrictions.
        List<QueryPredicate> date = query.getPredicates("date");
        List<QueryPredicate> user = query.getPredicates("user");
        date.forEach(query::removeParameter);
        user.forEach(query::removeParameter);

        LuceneQueryVisitor<Map<String, Object>> luceneQueryVisitor = new LuceneQueryVisitor<>();
        // Only node-index fields become part of the search, and the result is then scoped to the
        // current user, which may be absent.
        luceneQueryVisitor.restrictIndexes("node")
                          .walkQuery(query);

        // build Lucene query
        com.dorsatec.index.Query luceneQuery = luceneQueryVisitor.getResult()
                                                             .user(Kernel.safeGet(User.class));

        // always fetch all matching documents
        luceneQuery.setStart(0);
        luceneQuery.setLimit(Integer.MAX_VALUE);
        // The recursive flag is read only after the Lucene query exists, because it is a setting
        // on that query and not a search term.
        checkRecursiveQuery(query, luceneQuery);

        SearchResults indexResults = index.search(luceneQuery);
        log.debug("{} returned {}/{} documents", luceneQuery.toString(), indexResults.getDocIds().size(), indexResults.getCount());

        // When no document matches, no audit can match either, so the database is not queried.
        if (indexResults.getCount() == 0) {
            return Stream.empty();
        }

        List<Criterion> list = new ArrayList<>();
        // Each user predicate becomes an equality on the audit's creator; expandQuery has already
        // replaced its value with the user id, which is resolved to a User here.
        user.forEach(q -> list.add(Restrictions.eq("createdBy", db.resolve(User.class, q.getValue()))));
        // Each date predicate keeps its comparison (a range both its bounds), as the queue data source's dates do.
        CriteriaQueryWalker dates = new CriteriaQueryWalker(Utils.toMap("date", "createdDate"));
        date.forEach(d -> list.add(dates.walkParameter(d)));
        List<DocumentAudit> documentAudits = fetchDocumentAudits(query, list, indexResults.getDocIds());

        log.debug("{} returned {} audits for {}/{} documents", luceneQuery.toString(), documentAudits.size(), indexResults.getDocIds()
                                                                                                                         .size(), indexResults.getCount());

        // One map is built per audit, lazily, as the caller consumes the stream.
        return documentAudits.stream()
                             .map(it -> {
                                 Map<String, Object> result = new HashMap<>();
                                 result.put("user", it.getCreatedBy().getName());
                                 result.put("date", it.getCreatedDate());
                                 result.put("filename", it.getDocument().getFilename());
                                 result.put("node", it.getDocument().getNode().getFullPath());
                                 result.put("docId", it.getDocument().getDocId());
                                 // Audit text may be null; it is returned as an empty string so
                                 // the key always has a value.
                                 result.put("audit", Utils.def(it.getAudit(), ""));
                                 result.put("type", it.getAuditType().getDescription());
                                 return result;
                             });
    }

    /**
     * Sets the search to recursive only when the first recursive predicate's value reads as true
     * through Boolean.valueOf, so any letter case of "true" works, and then drops every recursive
     * predicate; any other value leaves both the search and the predicates unchanged.
     */
    private void checkRecursiveQuery(Query query, com.dorsatec.index.Query luceneQuery) {
        List<QueryPredicate> recursivePred = query.getPredicates("recursive");
        if (recursivePred.size() > 0 && Boolean.valueOf(recursivePred.get(0).getValue().toString())) {
            luceneQuery.setRecursive(true);
            recursivePred.forEach(query::removeParameter);
        }
    }

    /**
     * Fetch document audits using
     *  1) parsed query criteria
     *  2) list of matched document ids returned from document index
     *
     * @param query parsed query object
     * @param indexDocIds list of document ids returned from index
     * @return list of document audits
     */
    private List<DocumentAudit> fetchDocumentAudits(Query query, List<Criterion> criterions, List<Long> indexDocIds) {
        // Audits are limited to the documents the index returned and to the activity audit types;
        // an inner join drops audits that have no document.
        Criteria criteria = db.createCriteria(DocumentAudit.class)
                                      .createAlias("document", "d", CriteriaSpecification.INNER_JOIN)
                                      .add(Restrictions.in("d.docId", indexDocIds))
                                      .add(Restrictions.in("auditType", auditTypes));

        // The extra user and date restrictions are ANDed with the document and type limits.
        criterions.forEach(criteria::add);

        return criteria.list();
    }

    /**
     * Rewrites the query in place, so later steps see stored objects and real dates instead of
     * names and smart date text.
     */
    private void expandQuery(Query q) {

        // if virtual node path is blank then search from root
        VirtualNode vnode = (VirtualNode) q.getNode();

        // The cast expects a VirtualNode; a non-empty path replaces it with the stored Node at
        // that path.
        if (! Is.empty(vnode.getPath())) {
            q.setNode(db.resolve(Node.class, vnode.getPath()));
        } else {
            q.setNode(null);
        }

        for (QueryPredicate predicate : q.getPredicates()) {
            switch (predicate.getColumn()) {

                // special handling of node path for virtual node
                case "node" -> {
                    // A node predicate overrides the virtual node's path and is removed, because
                    // the node is carried on the query itself.
                    q.setNode(db.resolve(Node.class, predicate.getValue()));
                    q.removeParameter(predicate);
                }

                // resolve userName to userId
                case "user" -> {
                    User user = db.resolve(User.class, predicate.getValue());
                    // The predicate value becomes the user id, which is what the index search
                    // matches on; an unknown user gives none, which no audit matches.
                    predicate.setValues(new Object[]{QueryColumn.name("user"), user == null ? null : user.getUserId()});
                }

                // resolve smart date values to dates
                case "date" -> {
                    // More than two values means a range laid out as column, low, high, and both
                    // bounds are converted; otherwise the single value is converted, so [date, x]
                    // becomes [date, getDate(x)].
                    if (predicate.getValues().size() > 2) {
                        predicate.setValues(new Object[]{QueryColumn.name("date"),
                                                         SmartDateValue.getDate(predicate.getValues()
                                                                                         .get(1)
                                                                                         .toString()),
                                                         SmartDateValue.getDate(predicate.getValues()
                                                                                         .get(2)
                                                                                         .toString())});
                    } else {
                        predicate.setValues(new Object[]{QueryColumn.name("date"),
                                                         SmartDateValue.getDate(predicate.getValue()
                                                                                         .toString())});
                    }
                }
                // Other columns pass through unchanged.
                default -> {
                }
            }
        }
    }

}
