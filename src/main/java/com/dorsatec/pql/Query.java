package com.dorsatec.pql;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The parse tree of one PQL statement: SELECT list (selectors), FROM target (node), WHERE clause (parameters, ANDed
 * at the top level), GROUP BY and ORDER BY columns.
 */
public class Query {

    String queryString;
    private final List<QueryColumn> selectors = new ArrayList<>();
    private final List<QueryParameter> parameters = new ArrayList<>();
    private final List<String> groupBy = new ArrayList<>();
    /** Column to ascending. */
    private final Map<String, Boolean> orderBy = new LinkedHashMap<>();
    private Object node;

    public Query(String queryString) {
        this.queryString = queryString;
    }

    public String getQueryString() {
        return queryString;
    }

    /** The FROM target: a folder path (or Node once resolved), a VirtualNode, or null for all folders. */
    public Object getNode() {
        return node;
    }

    public void setNode(Object node) {
        this.node = node;
    }

    public List<QueryColumn> getSelectors() {
        return selectors;
    }

    public List<QueryParameter> getParameters() {
        return parameters;
    }

    public List<String> getGroupBy() {
        return groupBy;
    }

    public Map<String, Boolean> getOrderBy() {
        return orderBy;
    }

    /** All predicates of the WHERE tree, OR-ed ones included. */
    public List<QueryPredicate> getPredicates() {
        List<QueryPredicate> list = new ArrayList<>();
        parameters.forEach(p -> collect(p, list));
        return list;
    }

    public List<QueryPredicate> getPredicates(String column) {
        return getPredicates().stream().filter(p -> column.equalsIgnoreCase(p.getColumn())).collect(Collectors.toList());
    }

    /** Removes a parameter; a removed side of an AND or OR leaves the other side in its place. */
    public void removeParameter(QueryParameter parameter) {
        if (!parameters.removeIf(p -> p == parameter)) {
            parameters.replaceAll(p -> without(p, parameter));
        }
    }

    /** ANDs one more predicate onto the WHERE clause. */
    public void add(String column, Object value, Predicate predicate) {
        parameters.add(new QueryPredicate(predicate, QueryColumn.name(column), value));
    }

    private static void collect(QueryParameter p, List<QueryPredicate> list) {
        if (p instanceof QueryPredicate) {
            list.add((QueryPredicate) p);
        } else {
            collect(((QueryParameter.Junction) p).left, list);
            collect(((QueryParameter.Junction) p).right, list);
        }
    }

    private static QueryParameter without(QueryParameter p, QueryParameter removed) {
        if (p instanceof QueryParameter.Junction) {
            QueryParameter.Junction j = (QueryParameter.Junction) p;
            if (j.left == removed) {
                return j.right;
            }
            if (j.right == removed) {
                return j.left;
            }
            j.left = without(j.left, removed);
            j.right = without(j.right, removed);
        }
        return p;
    }

    /** The query as PQL, with the changes made to it since it was parsed. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (!selectors.isEmpty()) {
            sb.append("SELECT ").append(selectors.stream().map(QueryColumn::getName).collect(Collectors.joining(", "))).append(' ');
        }
        if (node != null) {
            sb.append("FROM '").append(node.toString().replace("'", "''")).append("' ");
        }
        if (!parameters.isEmpty()) {
            sb.append("WHERE ").append(parameters.stream().map(Object::toString).collect(Collectors.joining(" AND "))).append(' ');
        }
        if (!groupBy.isEmpty()) {
            sb.append("GROUP BY ").append(String.join(", ", groupBy)).append(' ');
        }
        if (!orderBy.isEmpty()) {
            sb.append("ORDER BY ").append(orderBy.entrySet().stream().map(e -> e.getKey() + (e.getValue() ? " ASC" : " DESC"))
                                                .collect(Collectors.joining(", ")));
        }
        return sb.toString().trim();
    }
}
