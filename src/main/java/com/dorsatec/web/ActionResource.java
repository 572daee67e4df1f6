/*
 * Serves /action over HTTP for registered actions. At start it registers each class carrying the
 * Action annotation, skipping names in the disabled.actions property. Each registered action is
 * kept twice, by name in actions for execution and by label in menuMapping for listing. A request
 * runs the action by name with its parameters bound to the thread. Document-based actions get
 * their documents loaded, permission-checked, bound, executed, saved and closed, either as one
 * batch or one document at a time. Other endpoints list the actions the caller may see and report
 * which actions apply to a given set of documents.
 */
package com.dorsatec.web;

import com.dorsatec.DocumentLogger;
import com.dorsatec.DocumentModel;
import com.dorsatec.Session;
import com.dorsatec.SystemAuditer;
import com.dorsatec.action.Action;
import com.dorsatec.action.ActionContext;
import com.dorsatec.action.ActionInterface;
import com.dorsatec.action.ActionResponseInterface;
import com.dorsatec.action.DocumentList;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.marshal.MarshallContext;
import com.dorsatec.kernel.marshall.MarshallFactory;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Binder;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.security.AccessDeniedException;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.ValidationUtils;
import com.dorsatec.utils.collections.MapList;
import com.dorsatec.utils.collections.SortedValueMapList;
import com.dorsatec.utils.http.HttpUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/action")
@Produces({"application/json", "text/*"})
@Singleton
@AutoStart(role = "papertrail")
@Authenticate
public class ActionResource {

    private static final Logger log = LoggerFactory.getLogger(ActionResource.class);

    // Action name to wrapper; registering a name that already exists replaces the earlier wrapper.
    private Map<String, ActionWrapper> actions = new ConcurrentHashMap<String, ActionWrapper>();
    // Label to the wrappers sharing that label, used only for listing.
    private MapList<String, ActionWrapper> menuMapping = new SortedValueMapList();

    // Comma-separated action names, matched exactly with no trimming, so in "a, b" the entry " b"
    // does not disable "b".
    @Property("disabled.actions")
    private String disabledActions;

    @In
    private SystemAuditer auditer;

    @Start
    public void start() {
        for (Class clazz : Kernel.instance().usesAnnotation(Action.class)) registerAction(clazz);
    }

    @POST
    @Path("execute/{action}")
    public Object execute(@PathParam("action") String action, Map params) {
        // Copies the request body into a ParamMap so that actions can obtain it through the
        // thread-local binding.
        ParamMap map = new ParamMap();
        map.putAll(params);
        return execute(action, map);
    }

    public Object _execute(String action, ParamMap map) {
        log.debug("Executing {}, params={}", action, map);
        // The binding lasts only for this call; the finally block unbinds it even when the action
        // throws.
        Binder binder = Kernel.bind(ParamMap.class).toThreadLocal(map);
        try {
            ActionWrapper wrapper = actions.get(action);
            if (wrapper == null) {
                throw new ValidationException("Unknown Action: " + action);
            }
            // The audit entry is written before the action runs, so failed executions are logged
            // too.
            auditer.log(wrapper, map);
            if (wrapper.isDocumentBased()) {
                // docId may hold several comma-separated ids, e.g. "12,15".
                return executeDocumentAction(wrapper, map.get("docId"));
            } else {
                return executeAction(wrapper);
            }
        } finally {
            if (binder != null) binder.unbind();
        }
    }

    private Response execute(String action, ParamMap map) {
        Object result = _execute(action, map);
        HttpServletRequest req = Kernel.safeGet(HttpServletRequest.class);
        // Multipart requests get a text/html response: the text "complete" for an empty result,
        // otherwise the marshalled result. All other requests get the raw result as JSON.
        if (HttpUtils.isMultiPart(req)) {
            return Response.ok(Utils.isEmpty(result) ? "complete" : MarshallFactory.marshall(result, new MarshallContext()), MediaType.TEXT_HTML_TYPE).build();
        }
        return Response.ok(result, MediaType.APPLICATION_JSON_TYPE).build();
    }

    private Object executeAction(ActionWrapper wrapper) {
        Session session = Kernel.get(Session.class);
        ActionContext ctx = new ActionContext();
        // Non-document actions are checked against a context that has no document.
        if (!wrapper.canExecute(ctx))
            throw new AccessDeniedException();
        return wrapper.execute();
    }

    private Object executeDocumentAction(ActionWrapper action, Object _document) {
        ValidationUtils.notNull(_document, "Must select a document");
        Object result;
        String document = _document.toString();
        Session session = Kernel.get(Session.class);
        ActionContext ctx = new ActionContext();
        // In batch mode every document is loaded and checked before the action runs, so a missing
        // id or a refused check stops the action before anything executes.
        if (action.isBatchSupported()) {
            DocumentList docs = new DocumentList();
            Binder binder = null;
            try {
                for (String doc : document.split(",")) {
                    DocumentModel model = session.getDocument(doc);
                    if (model == null) {
                        throw new ValidationException("Invalid document: " + doc);
                    }
                    docs.add(model);
                    ctx.doc = model;
                    action.checkExecute(ctx);
                }
                binder = Kernel.bind(DocumentList.class).toThreadLocal(docs);
                result = action.execute();
                // Saved only after success; an exception leaves the loaded documents
                // unsaved.
                for (DocumentModel doc : docs) {
                    DocumentLogger.update(doc, "action_execute", action.getName());
                    doc.save();
                }
                return result;
            } finally {
                // Closes every document loaded so far, including those loaded before a failure.
                for (DocumentModel doc : docs) {
                    doc.close();
                }
                if (binder != null) binder.unbind();
            }
        } else {
            // In per-document mode each id is handled in turn and only the last result is
            // returned. If a later id fails, the documents before it stay saved.
            result = null;
            for (String docId : document.split(",")) {
                DocumentModel doc = session.getDocument(docId);
                if (doc == null) {
                    throw new ValidationException("Invalid document: " + docId);
                }
                // The action is logged on the document before its permission check, so a refused
                // document still gets the entry.
                DocumentLogger.update(doc, "action_execute", action.getName());
                ctx.doc = doc;
                Binder binder = null;
                try {
                    action.checkExecute(ctx);
                    binder = Kernel.bind(DocumentModel.class).toThreadLocal(doc);
                    result = action.execute();
                    doc.save();
                } finally {
                    doc.close();
                    if (binder != null) binder.unbind();
                }
            }
            return result;
        }
    }

    @GET
    @Path("/list")
    @Produces("application/json")
    public Collection<ActionWrapper> list() {
        ActionContext ctx = new ActionContext();
        List<ActionWrapper> list = new ArrayList<ActionWrapper>();
        for (List<ActionWrapper> menu : menuMapping.values()) {
            for (ActionWrapper action : menu) {
                // Document-based actions are always listed because they can only be checked
                // against a document, which is what canExecute does. Other actions appear only
                // when allowed without one.
                if (action.isDocumentBased() || action.canExecute(ctx)) {
                    list.add(action);
                }
            }
        }
        // Sorted by ActionWrapper's own ordering, not by menu label.
        Collections.sort(list);
        return list;
    }

    @GET
    @Path("/canExecute/{doc}")
    @Produces("application/json")
    public List<String> canExecute(@PathParam("doc") String doc) {
        Session session = Kernel.get(Session.class);
        List<DocumentModel> docs = new ArrayList<DocumentModel>();
        for (String docId : doc.split(",")) {
            docs.add(session.getDocument(docId));
        }
        return canExecute(docs);
    }

    // An action is reported only if it is document-based, allows batches when several documents
    // are given, and passes canExecute for each document. With an empty list, every document-based
    // action is reported.
    public List<String> canExecute(List<DocumentModel> docs) {
        List<String> list = new ArrayList<String>();
        ActionContext ctx = new ActionContext();
        for (ActionWrapper action : actions.values()) {
            if (!action.isDocumentBased()) continue;
            if (!action.isBatchAllowed() && docs.size() > 1) continue;
            boolean allowed = true;
            for (DocumentModel model : docs) {
                ctx.doc = model;
                if (!action.canExecute(ctx)) {
                    allowed = false;
                    break;
                }
            }
            if (allowed) {
                list.add(action.getName());
            }
        }
        return list;
    }

    // Classes without the annotation, and names listed in disabled.actions, are ignored without
    // error.
    public void registerAction(Class clazz) {
        Action action = (Action) clazz.getAnnotation(Action.class);
        if (action == null) return;
        if (disabledActions != null) {
            String[] disabled = disabledActions.split(",");
            for (String disabledName : disabled) {
                if (disabledName != null && disabledName.equals(action.name())) return;
            }
        }
        log.debug("Registering {}", action.name());
        ActionWrapper wrapper = new ActionWrapper(action, clazz);
        actions.put(action.name(), wrapper);
        menuMapping.put(action.label(), wrapper);
    }

    public void registerActionInstance(ActionInterface action, Action annotation) {
        _registerActionInstance(action, annotation);
    }

    public void registerActionInstance(ActionResponseInterface action, Action annotation) {
        _registerActionInstance(action, annotation);
    }

    // Both public overloads route here, so either interface type can be registered as an instance
    // rather than a class.
    private void _registerActionInstance(Object action, Action annotation) {
        log.debug("Registering {}", annotation.name());
        ActionWrapper wrapper = new ActionWrapper(annotation, action);
        actions.put(annotation.name(), wrapper);
        menuMapping.put(annotation.label(), wrapper);
    }

    // Removes the action from both maps, taking the label from the stored wrapper.
    public void unregisterAction(String name) {
        ActionWrapper wrapper = actions.remove(name);
        if (wrapper != null)
            menuMapping.remove(wrapper.getLabel(), wrapper);
    }

    public void unregisterAction(Class clazz) {
        Action action = (Action) clazz.getAnnotation(Action.class);
        if (action == null)
            return;
        log.debug("Unregistering {}", action.name());
        // The wrapper is looked up before removal because menuMapping needs the exact instance
        // under the annotation's label.
        ActionWrapper wrapper = actions.get(action.name());
        actions.remove(action.name());
        menuMapping.remove(action.label(), wrapper);
    }


}
