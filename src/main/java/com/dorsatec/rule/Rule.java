package com.dorsatec.rule;

import com.dorsatec.DocumentModel;

import java.util.Map;

/**
 * A rule applied to a folder's documents: RuleManager runs it on the events its application
 * names, with the event headers (or the application's properties) as props.
 */
public interface Rule {

    void execute(String event, DocumentModel doc, Map props);
}
