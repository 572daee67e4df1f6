/*
 * Pairs one rule application with its rule instance and its compiled filter, and answers what
 * RuleManager asks of it: which events and folder it listens on, whether it runs async, whether
 * several applications of its class may run, and whether a document matches. The filter is
 * compiled once in the constructor and evaluated per document against a resolver that combines the
 * document's values with the event headers.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentModel;
import com.dorsatec.data.RuleApplication;
import com.dorsatec.data.node.Node;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.pql.PQL;
import com.dorsatec.utils.CompositeListValueResolver;
import com.dorsatec.utils.Expression;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.MapValueResolver;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.ValueResolver;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class RuleWrapper {

    private static final Logger log = LoggerFactory.getLogger(RuleWrapper.class);

    /**
     * Raw filter text from the "filter" property, kept for logging.
     */
    public String filter;

    public Rule rule;
    public RuleDefinition definition;
    public RuleApplication ruleApplication;

    /**
     * Compiled filter; null when there is no filter text, which makes matches return true for
     * every document.
     */
    public Expression expression;

    /**
     * If pql.enable (default true) is set and PQL accepts the text, the filter is compiled as PQL.
     * Otherwise it is compiled as a general expression, and a failure there becomes a
     * ValidationException that rejects the application.
     */
    public RuleWrapper(RuleApplication ruleApplication, Rule rule) {
        this.ruleApplication = ruleApplication;
        this.rule = rule;
        Class clazz = rule.getClass();
        this.definition = (RuleDefinition) clazz.getAnnotation(RuleDefinition.class);
        if (this.ruleApplication.getProperties() != null) {
            filter = (String) this.ruleApplication.getProperties().get("filter");
            if (!Is.empty(filter)) {
                if (Utils.prop(true, "pql.enable") && PQL.isValid(filter)) {
                    expression = PQL.compile(filter);
                } else {
                    try {
                        expression = ExpressionUtils.compile(filter);
                    } catch (Exception e) {
                        log.debug("Invalid filter: " + filter, e);
                        throw new ValidationException("Invalid filter: " + filter);
                    }
                }
            }
        }
    }

    public int getId() {
        return ruleApplication.getRuleApplicationId();
    }

    public boolean isMultipleAllowed() {
        return definition.multi();
    }

    /**
     * Precedence: an application whose events text is exactly Document.new, in any case, is always
     * sync; otherwise a "sync" property decides, where only the exact text "true" means sync;
     * otherwise the definition's async flag. With sync=TRUE, for example, the wrapper is async.
     */
    public boolean isAsync() {
        if ("Document.new".equalsIgnoreCase(ruleApplication.getEvents())) {
            return false;
        }
        if (ruleApplication.getProperties().containsKey("sync")) {
            return !"true".equals(ruleApplication.getProperties().get("sync"));
        }
        return definition.async();
    }

    /**
     * An application's comma-separated events replace the definition's events entirely; "a, b" gives
     * "a" and "b".
     */
    public String[] getEvents() {
        // We allow the ruleApplication to completely override the events
        String[] eventArray = Utils.isEmpty(ruleApplication.getEvents()) ? definition.events() : ruleApplication.getEvents().trim().split("\\s*,\\s*");
        if (eventArray == null || eventArray.length == 0) {
            log.warn("No events specified for: " + ruleApplication);
        }
        return eventArray;
    }

    /**
     * Returns "*" for the wildcard node and the resolved folder's full path otherwise. It returns
     * null with a warning when the node is empty or cannot be resolved, which keeps insertRule
     * from filing the id in any tree.
     */
    public String getNodePath() {
        if (Utils.isEmpty(ruleApplication.getNode())) {
            log.warn("Empty node specified for RuleApplication: {}", (Object) ruleApplication.getId());
            return null;
        }
        if (!"*".equals(ruleApplication.getNode())) {
            Node node = Kernel.get(DbManager.class).resolve(Node.class, ruleApplication.getNode());
            if (node == null) {
                log.warn("Invalid node " + ruleApplication.getNode() + " for ruleApplication: " + ruleApplication.getId());
                return null;
            }
            return node.getFullPath();
        } else {
            return "*";
        }
    }

    /**
     * The filter is checked again at execution time, so a queued match whose document has changed
     * since may not run; a document gone since (a queued Document.delete) matched when queued.
     */
    public void execute(String event, DocumentModel doc, Map properties) {
        // The document id goes into the logging MDC under "doc" for the rule's log lines and is
        // removed afterwards, even if the rule throws.
        MDC.put("doc", doc == null ? "" : doc.getDocId() + "");
        try {
            // The message id -1 only labels the log line, as no message is at hand here.
            if (doc == null || matches(doc, properties, -1L)) {
                rule.execute(event, doc, properties);
            }
        } finally {
            MDC.remove("doc");
        }
    }

    /**
     * When a filter exists the document must be non-null, since its value resolver is read. Only a
     * Boolean TRUE result matches, so null or non-Boolean results count as no match.
     */
    public boolean matches(DocumentModel doc, Map headers, Long messageId) {
        if (expression == null) {
            return true; // If no filter we always apply rule
        }

        CompositeListValueResolver resolver = new CompositeListValueResolver(
                doc.getValueResolver(),
                new MapValueResolver(headers)
        );
        boolean ret = Boolean.TRUE.equals(expression.run(resolver));
        if (log.isTraceEnabled() && !ret) {
            log.trace("{}:{} ({}}, {} = {} -> {}", messageId, doc, headers, filter, ret, ruleApplication);
        } else if (log.isDebugEnabled() && ret) {
            log.trace("{}:{} ({}}, {} = {} -> {}", messageId, doc, headers, filter, ret, ruleApplication);
        }
        return ret;
    }

    /**
     * Id and rule name joined by a colon, for example 12:notify.
     */
    @Override
    public String toString() {
        return ruleApplication.getId() + ":" + ruleApplication.getRule();
    }


    /**
     * Releases the rule instance through Kernel.destroy.
     */
    public void destroy() {
        Kernel.destroy(rule);
    }
}
