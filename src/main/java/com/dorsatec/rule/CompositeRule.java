/*
 * Runs a fixed list of child rules in order against one document, and lets the caller skip some by
 * name through a "disabledRules" property. Between consecutive children it starts a new
 * transaction and reloads the document from its session, so each later rule works on a freshly
 * loaded copy. Stopping the composite forwards the stop call to every child.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentModel;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.Stop;
import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CompositeRule implements Rule {

    @In
    private DbManager db;

    private List<Rule> list = new ArrayList<>();

    /**
     * The given list is kept as is, not copied, and each child is passed to Kernel.extend once,
     * when the composite is built.
     */
    public CompositeRule(List<Rule> rules) {
        list = rules;

        for (Rule rule : list)
            Kernel.extend(rule);
    }

    @Stop
    public void stop() {
        // Invokes each child's @Stop-annotated method through reflection.
        for (Rule rule: list)
            Reflection.invokeMethod(rule, Stop.class);
    }

    @Override
    public void execute(String event, DocumentModel doc, Map props) {
        Set<String> disabledRules = new HashSet<>();
        // The value is a comma-separated list of RuleDefinition names. For example,
        // "dsLookup,encryptPdf" skips every child whose class annotation carries one of those two
        // names.
        if (props.containsKey("disabledRules")) {
            String s = (String)props.get("disabledRules");
            disabledRules.addAll(Utils.toList(s.split(",")));
        }

        for (int i = 0; i < list.size(); i++) {
            if (!disabledRules.isEmpty()) {
                RuleDefinition def = list.get(i).getClass().getAnnotation(RuleDefinition.class);

                if (disabledRules.contains(def.name()))
                    continue;
            }

            list.get(i).execute(event, doc, props);

            // No transaction is started after the last child. With three children it is renewed
            // after index 0 and index 1 only. A skipped child continues before this block, so it
            // triggers no renewal or reload.
            if (i < list.size()-1) {
                db.newTx();
                doc = doc.getSession().getDocument(doc.getDocId());
            }
        }
    }
}
