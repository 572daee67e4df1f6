package com.dorsatec.pql;

/**
 * The comparison operator of a query predicate.
 */
public enum Predicate {
    EQUALS, NOT_EQUALS, LESS_THAN, GREATER_THAN, BETWEEN, NOT_BETWEEN, AFTER, BEFORE, IN, NOT_IN, IS_NULL, IS_NOT_NULL
}
