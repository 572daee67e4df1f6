package com.dorsatec.pql;

/**
 * A node of the WHERE tree of a query: a predicate, or two parameters joined by AND or OR.
 */
public abstract class QueryParameter {

    /** Two parameters joined by AND or by OR. */
    public static class Junction extends QueryParameter {
        final boolean or;
        QueryParameter left;
        QueryParameter right;

        public Junction(boolean or, QueryParameter left, QueryParameter right) {
            this.or = or;
            this.left = left;
            this.right = right;
        }

        @Override
        public String toString() {
            return "(" + left + (or ? " OR " : " AND ") + right + ")";
        }
    }
}
