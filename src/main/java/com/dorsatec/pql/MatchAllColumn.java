package com.dorsatec.pql;

/**
 * The "*" selector: every column of the source.
 */
public class MatchAllColumn extends QueryColumn {

    MatchAllColumn() {
        super("*");
    }
}
