package com.dorsatec.rule;

import com.dorsatec.Session;

/**
 * A rule that a scheduled run applies once to every document a query matches, instead of one
 * document at a time.
 */
public interface BulkRule extends Rule {

    void execute(Session session, String query);
}
