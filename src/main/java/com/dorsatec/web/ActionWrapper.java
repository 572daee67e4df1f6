/*
 * Wraps one @Action together with either its class, instantiated afresh for each run, or a fixed
 * instance used for every run. The constructor copies the annotation settings and records which of
 * the three restrictor interfaces the instance implements. checkExecute enforces the annotation's
 * rules by throwing with a user-facing message, then defers to canExecute. canExecute applies the
 * same rules as a boolean and finally consults the restrictors. compareTo orders wrappers for
 * menus.
 */
package com.dorsatec.web;

import com.dorsatec.DocumentModel;
import com.dorsatec.action.Action;
import com.dorsatec.action.ActionContext;
import com.dorsatec.action.ActionContextRestrictor;
import com.dorsatec.action.ActionInterface;
import com.dorsatec.action.ActionResponseInterface;
import com.dorsatec.action.ActionRestrictor;
import com.dorsatec.action.DocumentActionRestrictor;
import com.dorsatec.data.document.DocumentStatus;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Permission;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.dao.ValidationService;
import com.dorsatec.kernel.marshal.Exclude;
import com.dorsatec.security.AccessDeniedException;
import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.ValidationException;

import org.apache.commons.lang.StringUtils;

public class ActionWrapper implements Comparable<ActionWrapper> {

    private String name;
    private String label;
    private String menu;

    @Exclude
    private Integer menuOrder;

    @Exclude
    private boolean batchSupported;
    @Exclude
    private boolean batchAllowed;
    /**
     * This is a default only; init always overwrites it from the annotation.
     */
    private boolean documentBased = true;

    @Exclude
    private DocumentActionRestrictor documentRestrictor;

    @Exclude
    private ActionRestrictor restrictor;

    @Exclude
    private ActionContextRestrictor contextRestrictor;

    @Exclude
    private Action action;
    @Exclude
    private Class clazz;
    @Exclude
    private Object actionInstance;

    @Exclude
    private ValidationService validation;

    public ActionWrapper(Action action, Object actionInstance) {
        this.actionInstance = actionInstance;
        init(action, actionInstance);
    }

    public ActionWrapper(Action action, Class clazz) {
        this.clazz = clazz;
        // This instance exists only to detect the restrictor interfaces; execute builds a new one
        // for each run.
        init(action, Reflection.create(clazz));
    }

    private void init(Action action, Object instance) {
        this.action = action;
        this.menuOrder = action.menuOrder();
        this.name = action.name();
        this.label = action.label();
        this.menu = action.menu();
        this.documentBased = action.documentBased();
        this.batchAllowed = action.batchAllowed();
        this.batchSupported = action.batchSupported();
        if (instance instanceof DocumentActionRestrictor) {
            documentRestrictor = (DocumentActionRestrictor) instance;
        }
        if (instance instanceof ActionRestrictor) {
            restrictor = (ActionRestrictor) instance;
        }
        if (instance instanceof ActionContextRestrictor) {
            contextRestrictor = (ActionContextRestrictor) instance;
        }
        // The validation service is looked up once per wrapper and used before every execution.
        this.validation = Kernel.get(ValidationService.class);
    }

    public boolean isBatchSupported() {
        return batchSupported;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getMenu() {
        return menu;
    }

    public boolean isDocumentBased() {
        return documentBased;
    }

    public void setDocumentBased(boolean documentBased) {
        this.documentBased = documentBased;
    }

    public boolean isBatchAllowed() {
        return batchAllowed;
    }

    public Action getAction() {
        return action;
    }

    public void checkExecute(ActionContext ctx) {
        DocumentModel doc = ctx.doc;
        User user = ctx.user;
        // With a document and declared permissions, the document's security check runs first;
        // without a document this check is skipped.
        if (doc != null && action.permission().length > 0) {
            doc.security().check(action.permission());
        }
        boolean hasPerm = action.permission().length == 0;
        // The user flag requires the context user to be among the document's parties.
        if (action.user() && doc != null && !doc.parties().contains(user)) {
            throw new ValidationException("Cannot " + action.label() + " a document not in your mydocs");
        }
        // For possibleUser, Filed documents need RETRIEVE, and Current or Out documents need the
        // user among the parties; any other status passes.
        if (action.possibleUser()) {
            if (doc != null && doc.getStatus() == DocumentStatus.Filed) {
                doc.security().check(Permission.RETRIEVE);
            }
            if (doc != null && (doc.getStatus() == DocumentStatus.Current || doc.getStatus() == DocumentStatus.Out) && !doc.parties().contains(user)) {
                throw new ValidationException("Cannot " + action.label() + " a document not in your mydocs");
            }
        }

        if (action.lockOwner() && doc != null && !user.equals(doc.content().getLockOwner())) {
            throw new ValidationException("Cannot " + action.label() + " a document not in your briefcase");
        }
        if (action.hasContent() && doc != null && !doc.hasContent()) {
            throw new ValidationException("Cannot " + action.label() + " an item");
        }
        // With statuses declared and no document, nothing matches and this throws, unlike
        // canExecute, which skips the status rule when there is no document. For example, statuses
        // Current and Out on a Filed document give "Can only <label> a document with a status of
        // Current or Out".
        boolean matchesStatus = action.status().length == 0;
        for (DocumentStatus status : action.status()) {
            if (doc != null && doc.getStatus() == status) {
                matchesStatus = true;
                break;
            }
        }
        if (!matchesStatus) {
            throw new ValidationException("Can only " + action.label() + " a document with a status of " + StringUtils.join(action.status(),  " or "));
        }

        // An action that passes every rule above can still be stopped by the restrictors, which
        // canExecute checks; that refusal is reported only as access denied.
        if (!canExecute(ctx)) {
            throw new AccessDeniedException();
        }
    }

    public boolean canExecute(ActionContext ctx) {
        DocumentModel doc = ctx.doc;
        User user = ctx.user;
        // No declared permissions means the check is allowed. A non-document action tests only the
        // first declared permission against the session. A document action passes if the document
        // grants any one of them, and fails when there is no document.
        boolean hasPerm = action.permission().length == 0;
        for (Permission perm : action.permission()) {
            if (!action.documentBased()) {
                hasPerm = ctx.session.hasAny(perm);
                break;
            }
            if (doc != null && doc.security().has(perm)) {
                hasPerm = true;
                break;
            }
        }
        if (!hasPerm) {
            return false;
        }

        if (action.user() && doc != null && !doc.parties().contains(user))
            return false;
        if (action.possibleUser()) {
            if (doc != null && doc.getStatus() == DocumentStatus.Filed && !doc.security().has(Permission.RETRIEVE)) {
                return false;
            }
            if (doc != null && (doc.getStatus() == DocumentStatus.Current || doc.getStatus() == DocumentStatus.Out) && !doc.parties().contains(user)) {
                return false;
            }
        }
        if (action.lockOwner() && doc != null && !user.equals(doc.content().getLockOwner())) {
            return false;
        }
        if (action.hasContent() && doc != null && !doc.hasContent()) {
            return false;
        }
        {
            // The status rule applies only when a document is present.
            boolean matchesStatus = action.status().length == 0;
            if (doc != null) {
                for (DocumentStatus status : action.status()) {
                    if (doc.getStatus() == status) {
                        matchesStatus = true;
                        break;
                    }
                }
                if (!matchesStatus) {
                    return false;
                }
            }
        }

        // The restrictors are exclusive, in this order: a plain ActionRestrictor decides alone;
        // otherwise a document restrictor decides if there is a document; otherwise the context
        // restrictor decides, or the result is true if there is none.
        if (restrictor != null) {
            return restrictor.canExecute(user);
        }

        if (documentRestrictor != null && doc != null) {
            return documentRestrictor.canExecute(doc, user);
        }

        return contextRestrictor == null || contextRestrictor.canExecute(ctx);
    }

    public Object execute() {
        Object _action;
        // Class-based wrappers get a fresh instance passed through Kernel.extend on every call, so
        // no state carries between runs; instance-based wrappers reuse theirs.
        if (clazz != null) {
            _action = Reflection.create(clazz);
            Kernel.extend(_action);
        } else {
            _action = actionInstance;
        }
        validation.validate(_action);
        // ActionInterface runs always return null and ActionResponseInterface returns its value;
        // any other type is rejected after validation.
        if (_action instanceof ActionInterface) {
            ((ActionInterface)_action).execute();
            return null;
        } else if (_action instanceof ActionResponseInterface) {
            return ((ActionResponseInterface)_action).execute();
        } else {
            throw new RuntimeException(_action.getClass() + " does not implement an ActionInterface");
        }
    }

    public int compareTo(ActionWrapper o) {
        // Lower menuOrder comes first, with ties broken by label: orders 2 and 1 put 1 first, and
        // two actions at 5 sort alphabetically by label.
        if (menuOrder.equals(o.menuOrder)) {
            return label.compareTo(o.label);
        }
        return menuOrder.compareTo(o.menuOrder);
    }

}
