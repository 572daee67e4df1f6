/*
 * Turns PQL text into a Query, runs it, and hands the resulting rows to an output format. parse
 * settles the target (a virtual node, a folder path, or a folder plus a filename condition) and
 * takes out the recursive flag. execute picks documents or virtual; both end in page, which
 * produces the Rows cursor the format reads. For documents, CriteriaBuilder walks each WHERE
 * parameter into a Hibernate criterion, and readable documents are then grouped, sorted and cut to
 * the requested window in memory. The reported count is the total before paging, and a zero total
 * uses the format's empty output.
 */
package com.dorsatec.index;

import com.dorsatec.DocumentModel;
import com.dorsatec.Session;
import com.dorsatec.dao.MetaModels;
import com.dorsatec.data.StandardIndexes;
import com.dorsatec.data.document.Document;
import com.dorsatec.data.document.DocumentStatus;
import com.dorsatec.data.node.IndexType;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Permission;
import com.dorsatec.index.query.DocumentDataSourceImpl;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.pql.AbstractQueryVisitor;
import com.dorsatec.pql.PQL;
import com.dorsatec.pql.Predicate;
import com.dorsatec.pql.QueryColumn;
import com.dorsatec.pql.QueryExpression;
import com.dorsatec.pql.QueryParameter;
import com.dorsatec.pql.QueryPredicate;
import com.dorsatec.pql.VirtualNode;
import com.dorsatec.security.SecurityService;
import com.dorsatec.utils.CollectionUtils;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.calendar.SmartDateValue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

/**
 * Runs queries over the index tables: the WHERE clause becomes Hibernate criteria on Document (built-in columns as
 * properties, other columns as conditions on document_index), the matches are kept when the query's user may read
 * them, then grouped, sorted and paged in memory. FROM a virtual node, the rows come from its QueryDataSource.
 */
@Service
public class QueryServiceImpl implements QueryService {

    /** Built-in column (lower case) to Document property; "cb." and "ow." are the creator and owner. */
    private static final Map<String, String> PROPERTIES = CollectionUtils.map("docid", "docId", "document", "docId", "filename", "filename",
            "title", "title", "subject", "subject", "status", "status", "currentusers", "currentUsers", "createddate", "createdDate",
            "lastmodified", "lastModified", "contentsize", "contentSize", "contentversion", "contentVersion", "createdby", "cb.name", "owner",
            "ow.name");

    @In
    private DbManager db;

    @Override
    public <T> Query<T> parse(String pql) {
        com.dorsatec.pql.Query parsed = PQL.parse(pql);
        Query<T> q = new Query<>(parsed);
        // Virtual node queries return here, so they keep every predicate, any recursive one
        // included, for their data source.
        if (q.node instanceof VirtualNode) {
            return q;
        }
        // Each recursive predicate is removed so it never reaches the criteria. The flags are
        // OR-ed, so one true value (parseBoolean, ignoring case) turns recursion on and a later
        // false cannot turn it off.
        for (QueryPredicate p : parsed.getPredicates("recursive")) {
            q.recursive |= Boolean.parseBoolean(String.valueOf(p.getValue()));
            parsed.removeParameter(p);
        }
        if (q.node instanceof String) {
            // "folder/filename" names a document of the folder
            String path = (String) q.node;
            Node node = db.resolve(Node.class, path);
            int slash = path.lastIndexOf('/');
            // When "a/b/report.pdf" does not resolve but "a/b" does, the query targets "a/b" with
            // filename = report.pdf. slash > 0 keeps a path whose only slash is the leading one
            // from being split.
            if (node == null && slash > 0 && db.resolve(Node.class, path.substring(0, slash)) != null) {
                q.node = path.substring(0, slash);
                parsed.add("filename", path.substring(slash + 1), Predicate.EQUALS);
            }
            // This uses the resolution of the unsplit path, so after a split node is null and
            // nodeOnly stays false. It is true only when the path itself resolves and no
            // conditions remain.
            q.nodeOnly = node != null && parsed.getParameters().isEmpty();
        }
        return q;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> QueryResults<T> execute(Query<T> query) {
        // Without a format, the data is a list of document ids, which stream relies on.
        OutputFormat<T> format = query.format == null ? (OutputFormat<T>) new ListDocIdOutputFormat() : (OutputFormat<T>) query.format;
        Rows rows;
        try {
            // Runtime exceptions pass unchanged. Checked ones, such as those from creating a data
            // source by reflection, are wrapped with the query in the message.
            rows = query.node instanceof VirtualNode ? virtual(query) : documents(query);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Query failed: " + query, e);
        }
        // The columns are set before the empty check, so format.empty() also sees the query's
        // columns, with "*" expanded through rows.all.
        if (format instanceof CustomIndexAware2 && !query.customFields.isEmpty()) {
            ((CustomIndexAware2) format).setCustomIndexes(rows.columns(query.customFields));
        }
        // count is the total before paging. A start beyond the matches therefore still reaches
        // format() with zero rows, while no matches at all (or an unresolved folder) use empty().
        if (rows.count == 0) {
            return new QueryResults<>(0, format.empty());
        }
        try {
            return new QueryResults<>(rows.count, format.format(rows));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public DocumentStream stream(Query<List<DocumentModel>> query) {
        // Nothing runs until the stream is given an action, and the query runs again on each call.
        return action -> {
            List<Long> ids = execute(query.format(new ListDocIdOutputFormat())).getData();
            Session session = Kernel.get(Session.class);
            int count = 0;
            for (Long id : ids) {
                DocumentModel doc = session.getDocument(id);
                // Ids the session returns no document for are skipped and not counted, so the
                // result can be below the number of ids.
                if (doc != null) {
                    action.accept(doc);
                    count++;
                }
            }
            return count;
        };
    }

    private Rows documents(Query<?> query) {
        Criteria criteria = db.createCriteria(Document.class);
        if (query.node != null) {
            Node node = query.node instanceof Node ? (Node) query.node : db.resolve(Node.class, query.node);
            // An unresolved folder yields no rows and a count of 0, so its null value reader is
            // never applied.
            if (node == null) {
                return new Rows(new ArrayList<>(), 0, null);
            }
            // Recursive matches every document whose nodePath starts with the folder's path,
            // subfolders included. Otherwise only documents directly in the node match.
            criteria.add(query.recursive ? Restrictions.like("nodePath", node.getPath() + "%") : Restrictions.eq("node", node));
        }
        CriteriaBuilder builder = new CriteriaBuilder(criteria);
        // A parameter that translates to null adds no condition at all. This happens for a
        // predicate without a column, or for an OR with such a side.
        query.pql.getParameters().stream().map(builder::walkParameter).filter(c -> c != null).forEach(criteria::add);
        // DISTINCT_ROOT_ENTITY keeps each Document once even if the joins repeat its row.
        List<Document> docs = criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY).list();
        // Without a user nothing is filtered. With one, documents lacking READ are dropped before
        // page, so count and paging cover readable documents only.
        if (query.user != null) {
            SecurityService security = Kernel.get(SecurityService.class);
            docs = docs.stream().filter(d -> security.has(query.user, d, Permission.READ)).collect(Collectors.toList());
        }
        // "*" on document queries expands to StandardIndexes.ALL.
        return page(query, new ArrayList<>(docs), (d, c) -> DocumentDataSourceImpl.value((Document) d, c), StandardIndexes.ALL);
    }

    private Rows virtual(Query<?> query) throws Exception {
        // A new data source is created through the virtual node type's no-argument constructor on
        // each query.
        QueryDataSource source = (QueryDataSource) ((VirtualNode) query.node).getType().getDeclaredConstructor().newInstance();
        List<Map<String, Object>> list = source.query(query.pql).collect(Collectors.toList());
        Set<String> keys = new LinkedHashSet<>();
        // The "*" columns are the union of every row's keys, in first-seen order. For example,
        // rows {a, b} and {b, c} give a, b, c.
        list.forEach(row -> keys.addAll(row.keySet()));
        return page(query, new ArrayList<>(list), (row, c) -> get((Map<String, Object>) row, c), keys);
    }

    /** Groups (one row per group with its "count"), sorts and pages the rows. */
    private static Rows page(Query<?> query, List<Object> items, BiFunction<Object, String, Object> value, Collection<String> all) {
        List<String> groups = query.pql.getGroupBy();
        if (!groups.isEmpty()) {
            Map<List<Object>, Map<String, Object>> grouped = new LinkedHashMap<>();
            // The lambda below needs an unchanging copy, because value is reassigned after
            // grouping.
            BiFunction<Object, String, Object> of = value;
            for (Object item : items) {
                // The key is a list of values in GROUP BY order, so rows group only when all of
                // those values are equal.
                List<Object> key = groups.stream().map(g -> of.apply(item, g)).collect(Collectors.toList());
                Map<String, Object> row = grouped.computeIfAbsent(key, k -> {
                    Map<String, Object> r = new LinkedHashMap<>();
                    for (int i = 0; i < groups.size(); i++) {
                        r.put(groups.get(i), k.get(i));
                    }
                    r.put("count", 0L);
                    return r;
                });
                // Example: grouping by status over Draft, Final, Draft gives {status=Draft,
                // count=2} and {status=Final, count=1}, in first-seen order.
                row.put("count", (Long) row.get("count") + 1);
            }
            items = new ArrayList<>(grouped.values());
            // After grouping, cells are read from the group maps, and "*" becomes the group
            // columns plus count.
            value = (row, c) -> get((Map<String, Object>) row, c);
            all = new ArrayList<>(groups);
            all.add("count");
        }
        Map<String, Boolean> order = new LinkedHashMap<>();
        if (!Utils.isEmpty(query.sort)) {
            // The explicit sort column comes first and is ascending unless dir is DESC, ignoring
            // case (a null dir is ascending).
            order.put(query.sort, !"DESC".equalsIgnoreCase(query.dir));
        }
        // ORDER BY columns follow; a column already present keeps the explicit direction.
        query.pql.getOrderBy().forEach(order::putIfAbsent);
        BiFunction<Object, String, Object> v = value;
        // Starting from an all-equal comparator, each column adds a tie-breaker. Empty cells
        // become null, so nullsLast keeps them at the end in both directions, since reversed()
        // applies only to non-null values.
        Comparator<Object> comparator = (a, b) -> 0;
        for (Map.Entry<String, Boolean> e : order.entrySet()) {
            Comparator<Object> c = QueryServiceImpl::compare;
            comparator = comparator.thenComparing(x -> {
                Object cell = v.apply(x, e.getKey());
                return Utils.isEmpty(cell) ? null : cell;
            }, Comparator.nullsLast(e.getValue() ? c : c.reversed()));
        }
        // List.sort is stable, so rows equal on every key keep their order, which is first-seen
        // for groups.
        items.sort(comparator);
        int from = Math.max(0, Math.min(query.start, items.size()));
        // start is clamped to 0..size and a negative limit counts as 0. The long sum stops start
        // plus a large limit from overflowing. For example, 25 items with start 20 and limit 10
        // give from 20 and to 25.
        int to = (int) Math.min((long) from + Math.max(0, query.limit), items.size());
        // The page is copied out of the sorted list. The count passed is the size after filtering
        // and grouping.
        return new Rows(new ArrayList<>(items.subList(from, to)), items.size(), v).all(all);
    }

    private static Object get(Map<String, Object> row, String column) {
        Object value = row.get(column);
        if (value == null) {
            // This fallback runs only when the exact key is missing or maps to null. It then takes
            // the first key equal ignoring case, so "Title" finds "title".
            value = row.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(column)).findFirst().map(Map.Entry::getValue).orElse(null);
        }
        return value;
    }

    /** Numbers and dates by value, text ignoring case; the sort puts nulls (and empty values) last around it (Comparator.nullsLast). */
    private static int compare(Object a, Object b) {
        // Nulls never arrive here because nullsLast handles them first. A Date against a non-Date
        // compares by text.
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        String x = a.toString().trim();
        String y = b.toString().trim();
        // Two values that Utils.isDouble accepts compare numerically, so "10" sorts after "9"; as
        // text, "10" would come first.
        if (Utils.isDouble(x) && Utils.isDouble(y)) {
            return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
        }
        return x.compareToIgnoreCase(y);
    }

    /** The rows of a query, as the cursor that output formats read. */
    static class Rows implements Output {
        /**
         * Only the current page of items.
         */
        final List<Object> items;
        /**
         * The total before paging, which execute reports.
         */
        final long count;
        final BiFunction<Object, String, Object> value;
        /**
         * What "*" expands to; it is empty unless page sets it.
         */
        Collection<String> all = new ArrayList<>();
        /**
         * The cursor starts before the first item, so next() must be called before any getter.
         */
        int row = -1;

        Rows(List<Object> items, long count, BiFunction<Object, String, Object> value) {
            this.items = items;
            this.count = count;
            this.value = value;
        }

        Rows all(Collection<String> all) {
            this.all = all;
            return this;
        }

        /** The names of the columns, "*" standing for all of them. */
        List<String> columns(List<QueryColumn> columns) {
            List<String> names = new ArrayList<>();
            // Example: columns [title, *] with all [docid, title] give [title, docid, title].
            // PdfOutputFormat later removes the repeat.
            columns.forEach(c -> names.addAll("*".equals(c.getName()) ? all : Arrays.asList(c.getName())));
            return names;
        }

        @Override
        public boolean next() {
            return ++row < items.size();
        }

        @Override
        public String getString(String column) {
            Object v = value.apply(items.get(row), column);
            return v == null ? null : v instanceof Date ? DateUtils.getDateTime((Date) v) : v.toString();
        }

        @Override
        public Long getLong(String column) {
            Object v = value.apply(items.get(row), column);
            // Text that is not a whole number, such as "1.5", makes Long.valueOf throw
            // NumberFormatException.
            return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
        }
    }

    /**
     * The WHERE clause as criteria: built-in columns on Document properties, "node" on the folder, "user" on the
     * current allocations, "text" on the full-text index, any other column on the document_index table.
     */
    private class CriteriaBuilder extends AbstractQueryVisitor<Criterion> {
        private final Criteria criteria;
        /**
         * Joined property aliases already created on this criteria, so each join is added once.
         */
        private final Set<String> aliases = new LinkedHashSet<>();

        CriteriaBuilder(Criteria criteria) {
            this.criteria = criteria;
        }

        @Override
        public Object getResult() {
            return criteria;
        }

        private Criterion translate(QueryPredicate p) {
            String column = p.getColumn();
            if (column == null) {
                return null;
            }
            // A sub query operand is replaced in the predicate's values by its result collection,
            // so the IN and NOT_IN branches read a collection.
            if (p.getRight() instanceof QueryExpression) {
                List<Object> values = p.getValues();
                values.set(1, ((QueryExpression) p.getRight()).values());
            }
            String property = PROPERTIES.get(column.toLowerCase());
            // Column names are matched ignoring case. node, user and text are checked before the
            // property map, and any unknown column goes to document_index.
            switch (column.toLowerCase()) {
                case "node":
                    return node(p);
                case "user":
                    return user(p);
                case "text":
                    return text(p);
                default:
                    return property != null ? property(property, p) : index(column, p);
            }
        }

        private Criterion property(String property, QueryPredicate p) {
            // aliases.add is false for a property seen before, so the alias is created once. "cb"
            // joins createdBy and any other prefix joins owner. The left outer join keeps
            // documents that have neither.
            if (property.contains(".") && aliases.add(property)) {
                String alias = property.substring(0, property.indexOf('.'));
                criteria.createAlias(alias.equals("cb") ? "createdBy" : "owner", alias, JoinType.LEFT_OUTER_JOIN);
            }
            Object value = p.getRight();
            switch (p.getPredicate()) {
                case EQUALS:
                    if (wildcard(p) && property.equals("status")) {
                        // a status is an enum, which Restrictions.like cannot bind: its column is matched as text
                        return Restrictions.sqlRestriction("{alias}.status LIKE ?", value.toString().replace('*', '%'), StandardBasicTypes.STRING);
                    }
                    return wildcard(p) ? Restrictions.like(property, value.toString().replace('*', '%')) : Restrictions.eq(property, convert(property, value));
                case NOT_EQUALS:
                    // The EQUALS branch is reused, wildcard and LIKE included. IS NULL is added
                    // because NOT over a null column is not true in SQL, so documents without a
                    // value still count as not equal.
                    return Restrictions.or(Restrictions.not(property(property, new QueryPredicate(Predicate.EQUALS, p.getLeft(), value).like(p.isLike()))),
                                           Restrictions.isNull(property));
                case LESS_THAN:
                case BEFORE:
                    return Restrictions.lt(property, convert(property, value));
                case GREATER_THAN:
                case AFTER:
                    return Restrictions.gt(property, convert(property, value));
                case BETWEEN:
                    // Slot 2 of the predicate's values holds the upper bound.
                    return Restrictions.between(property, convert(property, value), convert(property, p.getValues().get(2)));
                case NOT_BETWEEN:
                    return Restrictions.or(Restrictions.not(Restrictions.between(property, convert(property, value), convert(property, p.getValues().get(2)))),
                                           Restrictions.isNull(property));
                case IN:
                    return Restrictions.in(property, ((Collection<?>) value).stream().map(v -> convert(property, v)).collect(Collectors.toList()));
                case NOT_IN:
                    // an empty list (a sub query that found nothing) excludes nothing
                    return ((Collection<?>) value).isEmpty() ? Restrictions.conjunction()
                            : Restrictions.or(Restrictions.not(Restrictions.in(property, ((Collection<?>) value).stream().map(v -> convert(property, v)).collect(Collectors.toList()))),
                                              Restrictions.isNull(property));
                case IS_NULL:
                    return Restrictions.isNull(property);
                default:
                    // This covers IS_NOT_NULL and any predicate not listed above.
                    return Restrictions.isNotNull(property);
            }
        }

        /**
         * The operand is converted to the property's Java type before binding. Other properties,
         * the joined names included, take text, and a Date becomes DateUtils.getDateTime text.
         */
        private Object convert(String property, Object value) {
            switch (property) {
                case "docId":
                case "contentSize":
                    return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
                case "createdDate":
                case "lastModified":
                    return value instanceof Date ? value : SmartDateValue.getDate(value.toString());
                case "status":
                    // A name differing only in case finds its constant; any other name fails the
                    // query with IllegalArgumentException.
                    return Arrays.stream(DocumentStatus.values()).filter(s -> s.name().equalsIgnoreCase(value.toString().trim())).findFirst()
                                 .orElseThrow(() -> new IllegalArgumentException("Unknown status: " + value));
                default:
                    return value instanceof Date ? DateUtils.getDateTime((Date) value) : value.toString();
            }
        }

        private Criterion node(QueryPredicate p) {
            switch (p.getPredicate()) {
                case EQUALS:
                case NOT_EQUALS:
                case IN:
                case NOT_IN:
                    Collection<?> values = p.getRight() instanceof Collection ? (Collection<?>) p.getRight() : Arrays.asList(p.getRight());
                    // Unresolved names are ignored. If none resolve, "1 = 0" matches nothing and
                    // its negation matches every document.
                    List<Node> nodes = values.stream().map(v -> db.resolve(Node.class, v)).filter(n -> n != null).collect(Collectors.toList());
                    Criterion in = nodes.isEmpty() ? Restrictions.sqlRestriction("1 = 0") : Restrictions.in("node", nodes);
                    return p.getPredicate() == Predicate.EQUALS || p.getPredicate() == Predicate.IN ? in : Restrictions.not(in);
                default:
                    throw new IllegalArgumentException("Unsupported condition on node: " + p);
            }
        }

        private Criterion user(QueryPredicate p) {
            if (p.getPredicate() != Predicate.EQUALS && p.getPredicate() != Predicate.NOT_EQUALS) {
                throw new IllegalArgumentException("Unsupported condition on user: " + p);
            }
            // An unknown user binds -1, so = finds no documents and != finds them all. Only
            // current allocations count.
            User user = db.resolve(User.class, p.getRight());
            Criterion allocated = Restrictions.sqlRestriction(
                    "{alias}.docId IN (SELECT da.docId FROM document_allocation da WHERE da.isCurrent = ? AND da.userId = ?)",
                    new Object[]{true, user == null ? -1 : user.getUserId()}, new Type[]{StandardBasicTypes.BOOLEAN, StandardBasicTypes.INTEGER});
            return p.getPredicate() == Predicate.EQUALS ? allocated : Restrictions.not(allocated);
        }

        private Criterion text(QueryPredicate p) {
            if (p.getPredicate() != Predicate.EQUALS && p.getPredicate() != Predicate.NOT_EQUALS) {
                throw new IllegalArgumentException("Unsupported condition on text: " + p);
            }
            // The operand is put inside text:( ) as given. No hits mean = matches nothing and !=
            // matches everything.
            List<Long> ids = Kernel.get(IndexingService.class).search("text:(" + p.getRight() + ")").getDocIds();
            Criterion found = ids.isEmpty() ? Restrictions.sqlRestriction("1 = 0") : Restrictions.in("docId", ids);
            return p.getPredicate() == Predicate.EQUALS ? found : Restrictions.not(found);
        }

        /** A condition on the value of the index named column, in document_index. */
        private Criterion index(String column, QueryPredicate p) {
            Object value = p.getRight();
            IndexType type = Kernel.get(MetaModels.class).getType(column);
            // a date or a number field reads the operand as a date or a number ('' stays text)
            boolean date = type == IndexType.DATE && !"".equals(value);
            boolean number = type == IndexType.NUMBER || type == IndexType.DOUBLE;
            List<Object> params = new ArrayList<>();
            // The column name is the first parameter, bound to di.name, and conditions append
            // theirs in placeholder order.
            params.add(column);
            String condition;
            boolean negate = false;
            switch (p.getPredicate()) {
                // Fall-through: NOT_EQUALS builds the EQUALS condition and negates the subquery,
                // so documents with no value for the column also match.
                case NOT_EQUALS:
                    negate = true;
                case EQUALS:
                    if (wildcard(p)) {
                        params.add(value.toString().replace('*', '%'));
                        condition = "di.value LIKE ?";
                    } else {
                        condition = compared("=", value, params, date, number);
                    }
                    break;
                case LESS_THAN:
                case BEFORE:
                    // BEFORE forces a date comparison even on a non-date field.
                    condition = compared("<", value, params, date || p.getPredicate() == Predicate.BEFORE, true);
                    break;
                case GREATER_THAN:
                case AFTER:
                    condition = compared(">", value, params, date || p.getPredicate() == Predicate.AFTER, true);
                    break;
                case NOT_BETWEEN:
                    negate = true;
                case BETWEEN:
                    // The lower bound's parameter is appended before the upper one's, matching the
                    // placeholder order.
                    condition = compared(">=", value, params, date, true) + " AND " + compared("<=", p.getValues().get(2), params, date, true);
                    break;
                case NOT_IN:
                    negate = true;
                case IN:
                    Collection<?> values = (Collection<?>) value;
                    if (values.isEmpty()) {
                        // An empty list makes IN match nothing and NOT_IN exclude nothing.
                        return negate ? Restrictions.conjunction() : Restrictions.sqlRestriction("1 = 0");
                    }
                    // Each value gets its own placeholder. Example: IN (1, 2) on a NUMBER field
                    // gives two CAST comparisons joined by OR.
                    condition = "(" + values.stream().map(v -> compared("=", v, params, date, number)).collect(Collectors.joining(" OR ")) + ")";
                    break;
                case IS_NULL:
                    // Falls into default and negates it, so documents with no non-empty value
                    // match.
                    negate = true;
                default:
                    condition = "di.value IS NOT NULL AND di.value <> ''";
            }
            // Double parameters bind as DOUBLE and all others, the column name included, as
            // STRING.
            Type[] types = params.stream().map(v -> v instanceof Double ? StandardBasicTypes.DOUBLE : StandardBasicTypes.STRING).toArray(Type[]::new);
            // Hibernate replaces {alias} with the Document root alias.
            return Restrictions.sqlRestriction("{alias}.docId " + (negate ? "NOT IN" : "IN") + " (SELECT di.docId FROM document_index di WHERE di.name = ? AND "
                    + condition + ")", params.toArray(), types);
        }

        /** Numbers compare as numbers where number is set, dates and other values as text (dates in the date format); an empty value is no number and no date. */
        private String compared(String op, Object value, List<Object> params, boolean date, boolean number) {
            // Example: "12.5" on a number comparison binds 12.5 as a Double. Empty strings are
            // excluded before the CAST, and a value that is not numeric falls back to a text
            // comparison.
            if (number && !date && !(value instanceof Date) && Utils.isDouble(String.valueOf(value))) {
                params.add(Double.valueOf(value.toString()));
                return "di.value <> '' AND CAST(di.value AS DECIMAL(30,6)) " + op + " ?";
            }
            // Dates are parsed with SmartDateValue when given as text and written with
            // DateUtils.getDate, then compared as text.
            params.add(date || value instanceof Date ? DateUtils.getDate(value instanceof Date ? (Date) value : SmartDateValue.getDate(value.toString())) : text(value));
            return (date || value instanceof Date ? "di.value <> '' AND " : "") + "di.value " + op + " ?";
        }

        private String text(Object value) {
            return value instanceof Date ? DateUtils.getDate((Date) value) : String.valueOf(value);
        }

        /** "*" and "%" match any text, and after LIKE "_" any one character. */
        private boolean wildcard(QueryPredicate p) {
            Object value = p.getRight();
            // "_" counts only under LIKE, so = "a_b" is an exact match.
            return value instanceof String && (((String) value).contains("*") || ((String) value).contains("%") || p.isLike() && ((String) value).contains("_"));
        }

        @Override
        public Criterion walkEquals(QueryPredicate p) {
            // Each comparison walker below delegates to translate, which dispatches on column and
            // then predicate.
            return translate(p);
        }

        @Override
        public Criterion walkNotEquals(QueryPredicate p) {
            return translate(p);
        }

        @Override
        public Criterion walkLessThan(QueryPredicate p) {
            return translate(p);
        }

        @Override
        public Criterion walkGreaterThan(QueryPredicate p) {
            return translate(p);
        }

        @Override
        public Criterion walkBetween(QueryPredicate p) {
            return translate(p);
        }

        @Override
        public Criterion walkNotBetween(QueryPredicate p) {
            return translate(p);
        }

        @Override
        public Criterion walkAfter(QueryPredicate p) {
            return translate(p);
        }

        @Override
        public Criterion walkBefore(QueryPredicate p) {
            return translate(p);
        }

        @Override
        public Criterion walkIn(QueryPredicate p) {
            return translate(p);
        }

        @Override
        public Criterion walkNotIn(QueryPredicate p) {
            return translate(p);
        }

        @Override
        public Criterion walkIsNull(QueryPredicate p) {
            return translate(p);
        }

        @Override
        public Criterion walkIsNotNull(QueryPredicate p) {
            return translate(p);
        }

        @Override
        public Criterion walkAnd(QueryParameter left, QueryParameter right) {
            return join(Restrictions.conjunction(), walkParameter(left), walkParameter(right));
        }

        @Override
        public Criterion walkOr(QueryParameter left, QueryParameter right) {
            return join(Restrictions.disjunction(), walkParameter(left), walkParameter(right));
        }

        private Criterion join(org.hibernate.criterion.Junction junction, Criterion left, Criterion right) {
            if (left == null || right == null) {
                // One null side is dropped from AND, leaving the other side. A null side makes the
                // whole OR null, so it adds no condition.
                return junction instanceof org.hibernate.criterion.Disjunction ? null : left == null ? right : left;
            }
            // Each call receives a new junction, so sides never collect across calls.
            return junction.add(left).add(right);
        }
    }
}
