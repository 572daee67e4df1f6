package com.dorsatec.index;

import com.dorsatec.data.party.User;
import com.dorsatec.pql.Predicate;
import com.dorsatec.pql.QueryColumn;
import com.dorsatec.pql.QueryParameter;
import com.dorsatec.pql.QueryPredicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * An executable document query (see QueryService): the parsed PQL with the user it runs as, paging, sorting, the
 * projected columns and the OutputFormat that makes its data of type T. Rows are the documents the user may read.
 */
public class Query<T> {

    final com.dorsatec.pql.Query pql;
    final Object originalNode;
    Object node;
    boolean recursive;
    boolean nodeOnly;
    User user;
    int start;
    int limit = Integer.MAX_VALUE;
    String sort;
    String dir;
    OutputFormat<?> format;
    List<QueryColumn> customFields;
    /** The Lucene query a LuceneQueryVisitor made of the predicates, if any. */
    org.apache.lucene.search.Query lucene;
    private boolean or;
    private QueryParameter orGroup;

    public Query() {
        this(new com.dorsatec.pql.Query(null));
    }

    Query(com.dorsatec.pql.Query pql) {
        this.pql = pql;
        this.originalNode = pql.getNode();
        this.node = originalNode;
        this.customFields = new ArrayList<>(pql.getSelectors());
    }

    public Query<T> user(User user) {
        this.user = user;
        return this;
    }

    public Query<T> start(int start) {
        this.start = start;
        return this;
    }

    public Query<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Query<T> sort(String field) {
        this.sort = field;
        return this;
    }

    public Query<T> dir(String dir) {
        this.dir = dir;
        return this;
    }

    public Query<T> customFields(List<String> columns) {
        setCustomFields(columns);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <X> Query<X> format(OutputFormat<X> format) {
        this.format = format;
        return (Query<X>) this;
    }

    /** Documents currently allocated to the user. */
    public Query<T> currentUser(User user) {
        return term(Predicate.EQUALS, "user", user.getName());
    }

    public Query<T> after(String field, Object value) {
        return term(Predicate.AFTER, field, value);
    }

    /** The terms that follow are OR-ed with each other, and the group with the terms before. */
    public Query<T> or() {
        or = true;
        orGroup = null;
        return this;
    }

    public Query<T> equal(String field, Object value) {
        return term(Predicate.EQUALS, field, value);
    }

    private Query<T> term(Predicate predicate, String field, Object value) {
        QueryPredicate p = new QueryPredicate(predicate, QueryColumn.name(field), value);
        List<QueryParameter> parameters = pql.getParameters();
        if (or && orGroup != null) {
            QueryParameter group = new QueryParameter.Junction(true, orGroup, p);
            parameters.set(parameters.indexOf(orGroup), group);
            orGroup = group;
        } else {
            parameters.add(p);
            orGroup = or ? p : null;
        }
        return this;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setFormat(OutputFormat<?> format) {
        this.format = format;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public void setCustomFields(List<String> columns) {
        customFields = columns.stream().map(QueryColumn::name).collect(Collectors.toList());
    }

    /** The names of the columns selected by the PQL. */
    public List<String> getColumns() {
        return pql.getSelectors().stream().map(QueryColumn::getName).collect(Collectors.toList());
    }

    /** The projected columns (live). */
    public List<QueryColumn> getCustomFields() {
        return customFields;
    }

    public Collection<String> getGroupFields() {
        return pql.getGroupBy();
    }

    /** The conditions on index fields. */
    public Collection<QueryPredicate> getFields() {
        return pql.getPredicates();
    }

    /** The folder the query runs on (a path, a Node or a VirtualNode), or null for all folders. */
    public Object getNode() {
        return node;
    }

    /** The folder as the query names it. */
    public Object getOriginalNode() {
        return originalNode;
    }

    public boolean hasColumn(String column) {
        return customFields.contains(QueryColumn.name(column));
    }

    /** True when the query names a folder and no document condition. */
    public boolean isNodeOnly() {
        return nodeOnly;
    }

    public boolean isRecursive() {
        return recursive;
    }

    @Override
    public String toString() {
        return pql + (recursive ? " (recursive)" : "") + (lucene != null ? " [" + lucene + "]" : "");
    }
}
