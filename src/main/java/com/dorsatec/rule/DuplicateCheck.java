/*
 * Finds other documents whose "source" content has the same checksum as the current one, and acts
 * on each match according to the configured action: reject, delete, move or mark. The search is
 * limited to the rule application's node path unless that node is empty or "*", or the scope is
 * "global". The constructor checks that each action has the settings it needs before the rule ever
 * runs.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentModel;
import com.dorsatec.SessionImpl;
import com.dorsatec.data.RuleApplication;
import com.dorsatec.data.node.Node;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.ValidationUtils;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RuleDefinition(name = "duplicateCheck", events = {"Document.create", "Document.update_index"})
public class DuplicateCheck implements Rule {

    private static final Logger log = LoggerFactory.getLogger(DuplicateCheck.class);

    private String node;
    private String scope;
    private String moveTo;
    private String action;
    private String markIndex;

    @In private DbManager db;

    public DuplicateCheck(Map<String, String> properties, RuleApplication application) {
        action = properties.get("action");
        moveTo = properties.get("moveTo");
        markIndex = properties.get("markIndex");
        scope = properties.get("scope");

        // A reject action is only accepted when the application's "sync" property is exactly
        // "true"; any other value fails construction.
        if ("reject".equalsIgnoreCase(action) && !"true".equals(application.getProperties().get("sync")))
            throw new ValidationException("The reject action requires Synchronous be checked");

        if ("move".equalsIgnoreCase(action))
            ValidationUtils.notNull(moveTo, "Must specify a node");
        else if ("mark".equalsIgnoreCase(action))
            ValidationUtils.notNull(markIndex, "Must specify an index");

        // A numeric node id is resolved to its path once here. An empty or "*" node leaves node
        // null, which sends execute to the unrestricted query. A non-numeric id makes
        // Integer.valueOf throw NumberFormatException.
        if (!Utils.isEmpty(application.getNode()) && !"*".equals(application.getNode())) {
            Node _node = Kernel.get(DbManager.class).load(Node.class, Integer.valueOf(application.getNode()));
            ValidationUtils.notNull(_node, "Invalid node: " + application.getNode());

            node = _node.getPath();
        }
    }

    @Override
    public void execute(String event, DocumentModel doc, Map props) {
        String checksum = doc.content().getChecksum("source");
        List<Map> duplicates;

        // For node path "/a/b" the LIKE argument is "/a/b%", which matches nodePath values that
        // start with that path. The document itself is excluded by docId.
        if (node != null && !"global".equals(scope)) {
            duplicates = db.querySql("SELECT document.docId FROM document " +
                            "INNER JOIN file_path on document.docId = file_path.docId  " +
                            "WHERE document.nodePath LIKE ? AND document.docId != ? AND checksum = ?",
                    new Object[] {node + "%", doc.getDocId(), checksum});
        }
        else {
            // This query compares the checksum against every file_path row except the document's
            // own.
            duplicates = db.querySql("SELECT docId FROM file_path "
                    + " WHERE docId != ? AND checksum = ?", new Object[] { doc.getDocId(), checksum});
        }

        for (Map row : duplicates) {
            Number duplicate = (Number)row.get("docId");
            log.debug("Duplicate detected for {} = {}", doc, duplicate);

            // Reject throws on the first duplicate found, so no later rows are examined.
            if ("reject".equalsIgnoreCase(action))
                throw new ValidationException("Duplicate document detected: " + duplicate);
            else if ("delete".equalsIgnoreCase(action)) {
                // Delete needs the SessionImpl cast to reach its delete method. The loop stops
                // right after, since one deletion settles the document however many matches
                // remain.
                SessionImpl session = (SessionImpl) doc.getSession();
                session.delete(doc, true);
                break;
            }
            else if ("move".equalsIgnoreCase(action)) {
                doc.moveTo(doc.interpolate(moveTo));
                doc.save();
            }
            else if ("mark".equalsIgnoreCase(action)) {
                doc.metadata().set(markIndex, "true");
                doc.save();
            }
        }
    }
}
