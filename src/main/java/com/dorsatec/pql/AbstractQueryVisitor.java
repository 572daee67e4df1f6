/*
 * Walks a WHERE tree with double dispatch. walkParameter sends a leaf QueryPredicate to
 * walkPredicate and a Junction to walkAnd or walkOr. walkPredicate then picks one abstract method
 * for each predicate kind. Subclasses build one T per node and expose the overall outcome through
 * getResult. Junction sides reach walkAnd and walkOr unvisited, so the subclass decides whether
 * and how to recurse into them.
 */
package com.dorsatec.pql;

/**
 * Visits the WHERE tree of a query and produces one T per node; null means the node cannot be translated.
 */
public abstract class AbstractQueryVisitor<T> {

    public abstract Object getResult();

    public T walkParameter(QueryParameter parameter) {
        if (parameter instanceof QueryPredicate) {
            return walkPredicate((QueryPredicate) parameter);
        }
        // Any parameter that is not a QueryPredicate is cast to Junction; any other subtype throws
        // a ClassCastException here.
        QueryParameter.Junction j = (QueryParameter.Junction) parameter;
        return j.or ? walkOr(j.left, j.right) : walkAnd(j.left, j.right);
    }

    public T walkPredicate(QueryPredicate p) {
        switch (p.getPredicate()) {
            case EQUALS:
                return walkEquals(p);
            case NOT_EQUALS:
                return walkNotEquals(p);
            case LESS_THAN:
                return walkLessThan(p);
            case GREATER_THAN:
                return walkGreaterThan(p);
            case BETWEEN:
                return walkBetween(p);
            case NOT_BETWEEN:
                return walkNotBetween(p);
            case AFTER:
                return walkAfter(p);
            case BEFORE:
                return walkBefore(p);
            case IN:
                return walkIn(p);
            case NOT_IN:
                return walkNotIn(p);
            case IS_NULL:
                return walkIsNull(p);
            // The default branch catches IS_NOT_NULL and any predicate kind not listed above, so a
            // kind added later lands in walkIsNotNull unless it gets its own case.
            default:
                return walkIsNotNull(p);
        }
    }

    public abstract T walkEquals(QueryPredicate p);

    public abstract T walkNotEquals(QueryPredicate p);

    public abstract T walkLessThan(QueryPredicate p);

    public abstract T walkGreaterThan(QueryPredicate p);

    public abstract T walkBetween(QueryPredicate p);

    public abstract T walkNotBetween(QueryPredicate p);

    public abstract T walkAfter(QueryPredicate p);

    public abstract T walkBefore(QueryPredicate p);

    public abstract T walkIn(QueryPredicate p);

    public abstract T walkNotIn(QueryPredicate p);

    public abstract T walkIsNull(QueryPredicate p);

    public abstract T walkIsNotNull(QueryPredicate p);

    /**
     * Both sides arrive untranslated; to reach the leaves, call walkParameter on each of them.
     */
    public abstract T walkAnd(QueryParameter left, QueryParameter right);

    public abstract T walkOr(QueryParameter left, QueryParameter right);
}
