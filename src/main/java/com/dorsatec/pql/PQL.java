/*
 * Parses query text with PqlParser and tests its conditions in memory against the values of one
 * document given as a ValueResolver. compile wraps the text in a Groovy expression, built with
 * ExpressionUtils, that calls evaluate with the binding's variables. evaluate requires every
 * top-level parameter to match and walks OR and AND junctions recursively. Values are compared as
 * dates when either side is a Date, as numbers when both read as numbers, else as text ignoring
 * case.
 */
package com.dorsatec.pql;

import com.dorsatec.utils.Expression;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValueResolver;
import com.dorsatec.utils.calendar.SmartDateValue;

import java.util.Collection;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * The query language: parses statements (see PqlParser) and evaluates their WHERE clause as a filter on the values
 * of one document.
 */
public class PQL {

    /**
     * Any RuntimeException from the parser counts as invalid, not only IllegalArgumentException.
     */
    public static boolean isValid(String pql) {
        try {
            PqlParser.parse(pql);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** A filter expression: run on a ValueResolver, it gives true when the values match the WHERE clause. */
    public static Expression compile(String pql) {
        // Parsed here so an invalid statement fails when compiled rather than at its first run.
        compileQuery(pql);
        // A Groovy triple-quoted string: backslashes are doubled first, then quotes escaped, so
        // name = 'a' becomes '''name = \'a\''''.
        String literal = "'''" + pql.replace("\\", "\\\\").replace("'", "\\'") + "'''";
        // The closure adapts the script binding to a ValueResolver, so each column is read from
        // the binding's variables.
        return ExpressionUtils.compile("def values = getBinding(); com.dorsatec.pql.PQL.evaluate(" + literal
                + ", { String name -> values.getVariable(name) } as com.dorsatec.utils.ValueResolver)");
    }

    /** Parses a statement; an invalid one throws an IllegalArgumentException. */
    public static Query compileQuery(String pql) {
        return PqlParser.parse(pql);
    }

    /**
     * Parses a statement, or the short form "folder/path[*][/name=value&amp;...]" that the web client and rules write.
     */
    public static Query parse(String text) {
        try {
            return PqlParser.parse(text);
        } catch (IllegalArgumentException e) {
            // Only text starting with SELECT, FROM or WHERE keeps its error; "Invoices/2020*"
            // fails as a condition, since a column may not contain '/', and is read as a path.
            if (PqlParser.isStatement(text)) {
                throw e;
            }
            return PqlParser.path(text);
        }
    }

    public static boolean evaluate(String pql, ValueResolver values) {
        // Reparses the text on each call; top-level ANDs were split into parameters, so all must
        // match.
        return compileQuery(pql).getParameters().stream().allMatch(p -> matches(p, values));
    }

    private static boolean matches(QueryParameter parameter, ValueResolver values) {
        if (parameter instanceof QueryParameter.Junction) {
            QueryParameter.Junction j = (QueryParameter.Junction) parameter;
            return j.or ? matches(j.left, values) || matches(j.right, values) : matches(j.left, values) && matches(j.right, values);
        }
        QueryPredicate p = (QueryPredicate) parameter;
        // A predicate with no column is tested on its own left operand.
        Object value = p.getColumn() == null ? p.getLeft() : values.resolveVariable(p.getColumn());
        // A sub-query operand is replaced by its values.
        Object right = p.getRight() instanceof QueryExpression ? ((QueryExpression) p.getRight()).values() : p.getRight();
        switch (p.getPredicate()) {
            case IS_NULL:
                return Utils.isEmpty(value);
            case IS_NOT_NULL:
                return !Utils.isEmpty(value);
            case EQUALS:
                return equal(value, right, p.isLike());
            case NOT_EQUALS:
                return !equal(value, right, p.isLike());
            case IN:
                // IN elements are compared without LIKE, so "*" and "%" still act as wildcards but
                // "_" is literal.
                return ((Collection<?>) right).stream().anyMatch(v -> equal(value, v, false));
            case NOT_IN:
                return ((Collection<?>) right).stream().noneMatch(v -> equal(value, v, false));
            case LESS_THAN:
                return !Utils.isEmpty(value) && compare(value, right) < 0;
            case GREATER_THAN:
                // Unlike LESS_THAN, only null is excluded here, not what Utils.isEmpty counts as
                // empty.
                return value != null && compare(value, right) > 0;
            case BEFORE:
                return !Utils.isEmpty(value) && date(value).before(date(right));
            case AFTER:
                return !Utils.isEmpty(value) && date(value).after(date(right));
            case BETWEEN:
                // Both bounds are inclusive: x BETWEEN 1 AND 5 matches 1 and 5; the upper bound is
                // the third of the predicate's values.
                return value != null && compare(value, right) >= 0 && compare(value, p.getValues().get(2)) <= 0;
            default:
                // The remaining predicate, NOT_BETWEEN: a null value or one outside the bounds.
                return value == null || compare(value, right) < 0 || compare(value, p.getValues().get(2)) > 0;
        }
    }

    /** Equal ignoring case and as numbers or dates; "*" and "%" in the operand match any text, and after LIKE "_" any one character. */
    private static boolean equal(Object value, Object operand, boolean like) {
        if (value == null || operand == null) {
            // Null matches only null.
            return value == operand;
        }
        // A Date operand never takes the wildcard path.
        String text = operand instanceof Date ? null : operand.toString();
        if (text != null && (text.contains("*") || text.contains("%") || like && text.contains("_"))) {
            // The whole operand is quoted, and each wildcard closes and reopens the quote: "ab*"
            // becomes \Qab\E.*\Q\E; DOTALL lets ".*" span line breaks.
            String regex = Pattern.quote(text).replace("*", "\\E.*\\Q").replace("%", "\\E.*\\Q").replace("_", like ? "\\E.\\Q" : "_");
            return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value.toString()).matches();
        }
        // Without wildcards, equality is compare giving zero, so "10" equals 10.0 and "ABC" equals
        // "abc".
        return compare(value, operand) == 0;
    }

    private static int compare(Object value, Object operand) {
        if (value instanceof Date || operand instanceof Date) {
            // When either side is a Date, the other side is turned into a date too.
            return date(value).compareTo(date(operand));
        }
        String a = value.toString().trim();
        String b = String.valueOf(operand).trim();
        // Numeric when both sides parse: "10" vs "9" gives 10 > 9, where text comparison would put
        // "10" first.
        if (Utils.isDouble(a) && Utils.isDouble(b)) {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        }
        return a.compareToIgnoreCase(b);
    }

    /** Dates, date strings and smart dates ("today", "-2d"...). */
    private static Date date(Object value) {
        return value instanceof Date ? (Date) value : SmartDateValue.getDate(String.valueOf(value));
    }
}
