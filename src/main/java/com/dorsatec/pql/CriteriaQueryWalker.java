/*
 * Turns query predicates into Hibernate Criterion restrictions for the columns named in a
 * name-to-property mapping. Each walk method hands its predicate and a restriction factory to
 * translate, which looks the column up, marks the predicate as handled and builds the restriction;
 * unmapped columns and sub-expressions give null. walkQuery translates every top-level parameter,
 * keeps the non-null results for getResult and removes the handled predicates from the query. AND
 * keeps whichever side translates, while OR needs both sides and otherwise undoes the marks both
 * sides made.
 */
package com.dorsatec.pql;

import com.dorsatec.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class CriteriaQueryWalker extends AbstractQueryVisitor<Criterion> {

    /**
     * Keys are matched against the lowercased predicate column, so they must be lowercase, and
     * values are entity property names, for example date to createdDate.
     */
    private final Map<String, String> indexesMapping;
    private List<Criterion> result = new ArrayList<>();
    /**
     * Predicates translated since the last walkQuery; walkOr trims this list back to a saved size,
     * so entries must stay in the order they were added.
     */
    private List<QueryParameter> removeList = new ArrayList<>();

    public CriteriaQueryWalker(Map<String, String> indexesMapping) {
        this.indexesMapping = indexesMapping;
    }

    /**
     * Each call replaces the previous result, and removal waits until every parameter has been
     * walked so the parameter list does not change while it is being streamed.
     */
    public void walkQuery(Query query) {
        result = query.getParameters()
                      .stream()
                      .map(this::walkParameter)
                      .filter(Objects::nonNull)
                      .collect(Collectors.toList());
        removeList.forEach(query::removeParameter);
        removeList.clear();
    }

    @Override
    public List<Criterion> getResult() {
        return result;
    }

    @Override
    public Criterion walkPredicate(QueryPredicate searchParameter) {

        // parameters with left or right operand representing a sub expression are not translated
        if (searchParameter.getLeft() instanceof QueryExpression || searchParameter.getRight() instanceof QueryExpression) {
            return null;
        }

        return super.walkPredicate(searchParameter);
    }

    /**
     * The restriction is built from the mapped property and the predicate's right operand, and a
     * predicate with no column or an unmapped column returns null without being marked; for
     * example, column "Date" with mapping date to createdDate under walkEquals gives
     * eq("createdDate", right).
     */
    private Criterion translate(QueryPredicate parameter, BiFunction<String, Object, Criterion> getVal) {

        if (parameter.getColumn() == null) {
            return null;
        }

        String column = indexesMapping.get(parameter.getColumn().toLowerCase());

        if (column != null) {
            removeList.add(parameter);
            return getVal.apply(column, parameter.getRight());
        }

        return null;
    }


    /**
     * Null stays null, so a predicate that did not translate is not turned into a negated
     * restriction.
     */
    private Criterion not(Criterion criterion) {
        return criterion != null ? Restrictions.not(criterion) : null;
    }

    @Override
    public Criterion walkEquals(QueryPredicate parameter) {
        return translate(parameter, Restrictions::eq);
    }

    @Override
    public Criterion walkNotEquals(QueryPredicate parameter) {
        return translate(parameter, Restrictions::ne);
    }

    @Override
    public Criterion walkLessThan(QueryPredicate parameter) {
        // Less-than and greater-than map to strict comparisons, so bounds are exclusive.
        return translate(parameter, Restrictions::lt);
    }

    @Override
    public Criterion walkGreaterThan(QueryPredicate parameter) {
        return translate(parameter, Restrictions::gt);
    }

    @Override
    public Criterion walkBetween(QueryPredicate parameter) {
        // The bounds come from value positions 1 and 2 and are parsed as dates, whatever the
        // column type; bounds the data source has made dates already are taken as they are.
        return translate(parameter, (col, val) -> Restrictions.between(col, date(parameter.getValues()
                                                                                          .get(1)),
                                                                       date(parameter.getValues()
                                                                                     .get(2))));
    }

    private static Object date(Object value) {
        // Date values are used as they are; anything else is passed as its string form to
        // DateUtils.getDate.
        return value instanceof Date ? value : DateUtils.getDate(value.toString());
    }

    @Override
    public Criterion walkNotBetween(QueryPredicate parameter) {
        return not(walkBetween(parameter));
    }

    @Override
    public Criterion walkAfter(QueryPredicate parameter) {
        // After and before reuse the strict greater-than and less-than comparisons.
        return walkGreaterThan(parameter);
    }

    @Override
    public Criterion walkBefore(QueryPredicate parameter) {
        return walkLessThan(parameter);
    }

    @Override
    public Criterion walkIn(QueryPredicate parameter) {
        // The right operand must be a Collection for the IN restriction.
        return translate(parameter, (col, val) -> Restrictions.in(col, (Collection<?>) val));
    }

    @Override
    public Criterion walkNotIn(QueryPredicate parameter) {
        return not(walkIn(parameter));
    }

    @Override
    public Criterion walkIsNull(QueryPredicate parameter) {
        // Null checks use only the column and ignore the operand.
        return translate(parameter, (col, val) -> Restrictions.isNull(col));
    }

    @Override
    public Criterion walkIsNotNull(QueryPredicate parameter) {
        return translate(parameter, (col, val) -> Restrictions.isNotNull(col));
    }

    @Override
    public Criterion walkAnd(QueryParameter left, QueryParameter right) {
        Criterion leftCriterion = walkParameter(left);
        Criterion rightCriterion = walkParameter(right);

        // A side that does not translate is dropped, so the restriction covers only the other
        // side, and the dropped predicate is not marked and stays in the query.
        if (rightCriterion == null) {
            return leftCriterion;
        }

        if (leftCriterion == null) {
            return rightCriterion;
        }

        return Restrictions.conjunction()
                           .add(leftCriterion)
                           .add(rightCriterion);
    }

    @Override
    public Criterion walkOr(QueryParameter left, QueryParameter right) {
        // The list size is saved before either side is walked, so the marks this OR adds can be
        // undone.
        int mark = removeList.size();
        Criterion leftCriterion = walkParameter(left);
        Criterion rightCriterion = walkParameter(right);

        // Under OR, both sides must translate; otherwise the whole predicate stays in the query.
        if (rightCriterion == null || leftCriterion == null) {
            // Only the entries added by these two sides are cleared; with two entries before and
            // three after, just the third is removed and earlier marks are kept.
            removeList.subList(mark, removeList.size()).clear();
            return null;
        }

        return Restrictions.disjunction()
                           .add(leftCriterion)
                           .add(rightCriterion);
    }
}
