package com.dorsatec.pql;

import com.dorsatec.utils.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * One comparison of the WHERE clause. values[0] is the left operand (a QueryColumn), values[1..] the operands: one
 * value, a Collection for IN, two bounds for BETWEEN, none for IS NULL.
 */
public class QueryPredicate extends QueryParameter {

    private final Predicate predicate;
    private List<Object> values;
    /** Read from LIKE: "_" in the value stands for any one character. */
    private boolean like;

    public QueryPredicate(Predicate predicate, Object... values) {
        this.predicate = predicate;
        setValues(values);
    }

    public Predicate getPredicate() {
        return predicate;
    }

    /** The column name of the left operand, or null when it is no column. */
    public String getColumn() {
        return getLeft() instanceof QueryColumn ? ((QueryColumn) getLeft()).getName() : null;
    }

    public Object getLeft() {
        return values.isEmpty() ? null : values.get(0);
    }

    public Object getRight() {
        return values.size() > 1 ? values.get(1) : null;
    }

    public Object getValue() {
        return getRight();
    }

    public List<Object> getValues() {
        return values;
    }

    public void setValues(Object[] values) {
        this.values = new ArrayList<>(Arrays.asList(values));
    }

    public boolean isLike() {
        return like;
    }

    public QueryPredicate like(boolean like) {
        this.like = like;
        return this;
    }

    @Override
    public String toString() {
        String op = predicate == Predicate.EQUALS ? "=" : predicate == Predicate.NOT_EQUALS ? "!="
                : predicate == Predicate.LESS_THAN ? "<" : predicate == Predicate.GREATER_THAN ? ">" : predicate.name().replace('_', ' ');
        switch (predicate) {
            case IS_NULL:
            case IS_NOT_NULL:
                return getLeft() + " " + op;
            case BETWEEN:
            case NOT_BETWEEN:
                return getLeft() + " " + op + " " + literal(values.get(1)) + " AND " + literal(values.get(2));
            default:
                return getLeft() + " " + op + " " + literal(getRight());
        }
    }

    private static String literal(Object value) {
        if (value instanceof Collection) {
            return "(" + ((Collection<?>) value).stream().map(QueryPredicate::literal).collect(Collectors.joining(", ")) + ")";
        }
        if (value instanceof Date) {
            value = DateUtils.getDateTime((Date) value);
        }
        return value instanceof String ? "'" + ((String) value).replace("'", "''") + "'" : String.valueOf(value);
    }
}
