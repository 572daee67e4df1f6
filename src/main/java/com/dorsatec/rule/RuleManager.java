/*
 * Keeps a registry of rule classes and of stored rule applications, and runs rules when document
 * events arrive. init collects the classes annotated with RuleDefinition by name, then start loads
 * every RuleApplication and insertRule wraps each in a RuleWrapper. Each wrapper is indexed by id
 * in ruleMap and its id is filed under its folder path in one tree per event name in rules. Each
 * event gets a local listener per mode: RuleDispatcher looks up the document's node in that
 * event's tree, runs sync wrappers at once and sends async ones to a persistent queue per rule,
 * where DispatchRule reloads the document and runs them.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentEvent;
import com.dorsatec.DocumentModel;
import com.dorsatec.Repository;
import com.dorsatec.Session;
import com.dorsatec.data.RuleApplication;
import com.dorsatec.data.node.Node;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.dao.ValidationService;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.Message;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.messaging.MessageHandler;
import com.dorsatec.kernel.messaging.MessageListener;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.messaging.Timeout;
import com.dorsatec.kernel.messaging.Unwrap;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Binder;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.kernel.service.Stop;
import com.dorsatec.utils.ExceptionHandler;
import com.dorsatec.utils.Handler;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.TreeNode;
import com.dorsatec.utils.TreeNodeImpl;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoStart(priority = 10, role = "papertrail")
@Path("rule")
public class RuleManager {

    private static final Logger log = LoggerFactory.getLogger(RuleManager.class);
    @In
    private DbManager db;
    @In
    private MessageBus msg;
    @In
    private Repository repository;

    @In
    private ValidationService validation;

    /**
     * Per event name, a tree of folder paths whose nodes hold rule application ids. It is replaced
     * with a fresh map in init and stop rather than cleared.
     */
    private Map<String, TreeNode<Integer>> rules = new ConcurrentHashMap<>();
    /**
     * Live wrappers by rule application id. Both dispatchers skip any id missing here, so removing
     * an entry stops a rule even while its id still sits in a tree.
     */
    private Map<Integer, RuleWrapper> ruleMap = new ConcurrentHashMap<>();
    /**
     * Rule classes keyed by the name in their RuleDefinition annotation, filled by init.
     */
    private Map<String, Class> ruleDefinitions = new ConcurrentHashMap<>();

    /**
     * Event names that already have an async local listener, so a later async wrapper on the same
     * event adds no second one.
     */
    private Set<String> asyncEvents = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Event names that already have a sync local listener, checked the same way for sync wrappers.
     */
    private Set<String> syncEvents = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Persistent queue handlers keyed by rule name, one added per rule that has an async
     * application; stop uses them to remove the handlers.
     */
    private Map<String, MessageHandler> persistedQueues = Collections.synchronizedMap(new HashMap<>());
    /**
     * Reentrant, because init holds it while start calls insertRule, which takes it again for each
     * application.
     */
    private Lock lock = new ReentrantLock();

    /**
     * Observed synchronously, so an unknown rule name, a rule that fails validation in getRule, or
     * a filter that does not compile surfaces as an exception while the create or update event is
     * handled.
     */
    @Observer(value = {"RuleApplication.create", "RuleApplication.update"}, async = false)
    public void validateRule(RuleApplication rule) {
        if (!ruleDefinitions.containsKey(rule.getRule())) {
            throw new ValidationException("Invalid rule: " + rule.getRule());
        }
        // Building the wrapper validates the rule and its filter; the trial instance is not kept
        new RuleWrapper(rule, getRule(rule)).destroy();
    }

    /**
     * Registers one application: it skips disabled ids, reattaches a stored one, builds its
     * wrapper, replaces any older wrapper with the same id, then files the id under the node path
     * in each event's tree and makes sure listeners exist.
     */
    @Observer("RuleApplication.create")
    public void insertRule(RuleApplication ruleApplication) {
        // The property is a comma-separated id list.
        if (isDisabled(ruleApplication)) {
            log.info("Skipping {}", ruleApplication);
            return;
        }

        lock.lock();
        try {
            // An id of 0 or less means an application not yet stored, so there is nothing to
            // reattach; a stored one is reattached and its properties collection loaded before the
            // wrapper reads it.
            if (ruleApplication.getRuleApplicationId() > 0) {
                ruleApplication = (RuleApplication) db.ensureConnected(ruleApplication);
                Hibernate.initialize(ruleApplication.getProperties());
            }

            // An unknown rule name is logged and skipped here, while validateRule throws for the
            // same case.
            if (!ruleDefinitions.containsKey(ruleApplication.getRule())) {
                log.warn("Could not find rule: " + ruleApplication.getRule());
                return;
            }
            RuleWrapper wrapper = new RuleWrapper(ruleApplication, getRule(ruleApplication));
            if (wrapper.rule == null) { // If a wrapper fails to initialize it is considered invalid
                return;
            }

            RuleWrapper old = ruleMap.put(ruleApplication.getRuleApplicationId(), wrapper);
            if (old != null) { // a restart registers it again
                old.destroy();
            }

            // A null path, from an empty or unresolvable node, leaves the wrapper in ruleMap but
            // files it under no event, so the dispatchers never reach it.
            String nodePath = wrapper.getNodePath();
            if (nodePath == null) {
                return;
            }
            for (String event : wrapper.getEvents()) {
                log.debug("Rule: {} ({}) -> {} on {}", event, wrapper.isAsync() ? "async" : "sync", ruleApplication, nodePath);
                TreeNode<Integer> tree = rules.get(event);
                // Trees are created on first use per event, with the check and put both done under
                // lock.
                if (tree == null) {
                    tree = new TreeNodeImpl();
                    rules.put(event, tree);
                }
                // For the wildcard node the id is added on the tree itself, otherwise on the node
                // at the folder's full path.
                if (nodePath.equals("*")) {
                    tree.addValue(ruleApplication.getRuleApplicationId());
                } else {
                    tree.addValue(nodePath, ruleApplication.getRuleApplicationId());
                }
                updateEventListeners(wrapper, event);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Ensures the event has a local listener of the wrapper's mode and, for an async wrapper, that
     * its rule has a persistent queue named "Rule." plus the rule name, which RuleDispatcher sends
     * matches to and DispatchRule consumes.
     */
    private void updateEventListeners(RuleWrapper wrapper, String event) {
        RuleApplication ruleApplication = wrapper.ruleApplication;
        // The dispatchers run a wrapper by its own mode (the sync property, Document.new), so the listener follows it
        if (!wrapper.isAsync()) {
            if (!syncEvents.contains(event)) {
                syncEvents.add(event);
                log.debug("Adding sync event: {}", event);
                // Listeners subscribe to the event name with " (LOCAL)" appended. A sync
                // dispatcher runs only sync wrappers and an async one only queues async wrappers,
                // so an event with both kinds needs both listeners.
                msg.addSyncListener(event + " (LOCAL)", new RuleDispatcher(false));
            }
        } else {
            if (!asyncEvents.contains(event)) {
                asyncEvents.add(event);
                log.debug("Adding async event: {}", event);
                msg.addListener(event + " (LOCAL)", new RuleDispatcher(true));
            }

            // The containment check and put run as one step under the map's own monitor, so two
            // callers cannot both add a handler for the same rule name.
            synchronized (persistedQueues) {
                if (!persistedQueues.containsKey(ruleApplication.getRule())) {
                    String id = "Rule." + ruleApplication.getRule();
                    MessageHandler handler = msg.addPersistentListener(id, id, new DispatchRule(id));
                    persistedQueues.put(ruleApplication.getRule(), handler);
                }
            }
        }
    }

    /**
     * POST rule/restart reloads every stored application through start without clearing the maps;
     * insertRule destroys and replaces each wrapper under the same id.
     */
    @Path("restart")
    @POST
    public void restart() {
        start();
    }

    /**
     * Each stored application goes through insertRule; one that throws is reported and the loop
     * continues with the rest.
     */
    public void start() {
        // Register every stored rule application
        for (RuleApplication ruleApplication : db.list(RuleApplication.class)) {
            try {
                insertRule(ruleApplication);
            } catch (Exception e) {
                ExceptionHandler.handleError(e, "Failed to initialize rule: " + ruleApplication, RuleManager.class);
            }
        }
    }

    /**
     * Destroys the old rule instances first, while ruleMap still holds them, then rebuilds
     * definitions and trees and reloads every application. A renamed folder does so too, as the
     * trees are keyed by the folders' paths.
     */
    @Start
    @Observer("Node.rename")
    public void init() {
        lock.lock();
        try {
            for (RuleWrapper wrapper : ruleMap.values()) {
                Kernel.destroy(wrapper.rule);
            }

            ruleDefinitions.clear();
            rules = new ConcurrentHashMap<>();
            ruleMap.clear();
            // Every class carrying RuleDefinition is registered under its name; a later class with
            // the same name replaces the earlier one.
            for (Class clazz : Kernel.instance().usesAnnotation(RuleDefinition.class)) {
                RuleDefinition def = (RuleDefinition) clazz.getAnnotation(RuleDefinition.class);
                log.debug("Registering rule {}", def.name());
                ruleDefinitions.put(def.name(), clazz);
            }
            start();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Collects the rule names of every live application that applies to the given folder path,
     * across all event trees. A rule filed under several events, or several applications of one
     * rule, yields repeated names.
     */
    public List<String> getAppliedRules(String nodePath) {
        List<String> list = new ArrayList<String>();
        for (TreeNode<Integer> tree : rules.values()) {
            TreeNode<Integer> node = tree.findNode(nodePath);
            if (node == null) {
                continue;
            }
            for (Integer ruleId : node.getParentValues()) {
                RuleWrapper wrapper = ruleMap.get(ruleId);
                if (wrapper == null) {
                    continue;
                }
                list.add(wrapper.definition.name());
            }
        }

        return list;
    }

    /**
     * Removes each persistent queue handler under its "Rule." name, then forgets the handlers, the
     * wrappers and the trees.
     */
    @Stop
    public void stop() {
        for (String ruleName : persistedQueues.keySet()) {
            msg.removeHandler("Rule." + ruleName, persistedQueues.get(ruleName));
        }
        persistedQueues.clear();
        ruleMap.clear();
        rules = new ConcurrentHashMap<>();
    }

    /**
     * Instantiates the named rule class with the first constructor found: one taking the
     * properties map, then one taking the map and the application, else the no-argument one. The
     * instance is validated and passed to Kernel.extend before it is returned; a null rule name
     * throws.
     */
    public Rule getRule(final RuleApplication ruleApplication) {
        if (ruleApplication.getRule() == null) {
            throw new IllegalArgumentException("Invalid rule application: " + ruleApplication);
        }
        Class clazz = ruleDefinitions.get(ruleApplication.getRule());
        Rule rule;
        if (Reflection.getConstructor(clazz, Map.class) != null) {
            rule = (Rule) Reflection.create(clazz, ruleApplication.getProperties());
        } else if (Reflection.getConstructor(clazz, Map.class, RuleApplication.class) != null) {
            rule = (Rule) Reflection.create(clazz, ruleApplication.getProperties(), ruleApplication);
        } else {
            rule = (Rule) Reflection.create(clazz);
        }
        validation.validate(rule);
        Kernel.extend(rule);
        return rule;
    }

    /**
     * Builds a temporary application from a name and properties, so a rule can be created without
     * a stored application; null properties become an empty map.
     */
    public Rule getRule(String name, Map<String, String> properties) {
        RuleApplication app = new RuleApplication();
        app.setRule(name);
        app.setProperties(properties == null ? new HashMap<>() : properties);
        return getRule(app);
    }

    public void removeRules(String node, int ruleApplicationId) {
        ruleMap.remove(ruleApplicationId);
    }

    /**
     * Rebuilds the wrapper for an edited application: the old instance is destroyed first, the new
     * wrapper takes the same id in ruleMap, and listeners are ensured for its events. An
     * application disabled by property returns early and keeps its old wrapper.
     */
    @Observer("RuleApplication.update")
    public void updateRule(RuleApplication ruleApplication) {
        if (isDisabled(ruleApplication)) {
            return;
        }
        destroy(ruleApplication);
        RuleWrapper wrapper = new RuleWrapper(ruleApplication, getRule(ruleApplication));
        ruleMap.put(ruleApplication.getRuleApplicationId(), wrapper);
        for (String event : wrapper.getEvents()) {
            updateEventListeners(wrapper, event);
        }
    }

    /**
     * Splits the disabled.rules property on commas with optional spaces and compares each entry
     * with the id as text. With "4, 17", id 17 is disabled and id 1 is not.
     */
    private boolean isDisabled(RuleApplication ruleApplication) {
        return Arrays.asList(Utils.prop("", "disabled.rules").split("\\s*,\\s*")).contains("" + ruleApplication.getRuleApplicationId());
    }

    /**
     * Destroys the live rule instance for the id, if any, but leaves its entry in ruleMap.
     */
    private void destroy(RuleApplication ruleApplication) {
        RuleWrapper ruleWrapper = ruleMap.get(ruleApplication.getRuleApplicationId());
        if (ruleWrapper != null) {
            ruleWrapper.destroy();
        }
    }

    @Observer("RuleApplication.remove")
    public void deleteRule(RuleApplication ruleApplication) {
        // A DispatchRule that later takes a queued match for this id finds no wrapper and logs a
        // warning instead of running the destroyed instance.
        destroy(ruleApplication);
        ruleMap.remove(ruleApplication.getRuleApplicationId()); // Removing this will skip any existing events
    }

    /**
     * GET rule/list returns the registered rule names sorted alphabetically, as JSON.
     */
    @Path("list")
    @GET
    @Produces("application/json")
    public List<String> getRuleNames() {
        List<String> list = new ArrayList<>(ruleDefinitions.keySet());
        Collections.sort(list);
        return list;
    }

    /**
     * Local listener for one mode; it finds the document's node in the tree of the message's event
     * and runs or queues each wrapper that applies.
     */
    private class RuleDispatcher implements MessageListener<Message<DocumentEvent>> {

        /**
         * True makes this dispatcher only queue async wrappers; false makes it only run sync ones.
         */
        private boolean asyncMode;

        private RuleDispatcher(boolean asyncMode) {
            this.asyncMode = asyncMode;
        }

        @Override
        public void newMessage(Message<DocumentEvent> message) {
            long docId = ((DocumentEvent) message.getValue()).getDocId();
            String nodePath = ((DocumentEvent) message.getValue()).getNode();
            int nodeId = ((DocumentEvent) message.getValue()).getNodeId();
            Map<String, Serializable> properties = ((DocumentEvent) message.getValue()).getProperties();

            TreeNode<Integer> tree = rules.get(message.getEvent());

            if (tree == null) {
                return; // No rules are registered for this event
            }

            // The node is reloaded by id and its current full path is used for the lookup; the
            // path carried in the event appears only in the warning.
            Node docNode = db.find(Node.class, nodeId);
            if (docNode == null) {
                log.warn(nodePath + " not found for msg " + message);
                return;
            }
            TreeNode<Integer> node = tree.findNode(docNode.getFullPath());
            if (node == null) {
                return;
            }
            // Rule classes already handled for this message. A class whose definition disallows
            // multiple applications runs at most once per event, from the first of its
            // applications that matches.
            Set<Class> processedRules = new HashSet<>();
            List<RuleWrapper> syncs = new ArrayList<>();
            for (Integer id : node.getParentValues()) {
                RuleWrapper wrapper = ruleMap.get(id);
                if (wrapper == null) {
                    log.trace("Skipping deleted rule {}", id);
                    continue;
                }
                if (processedRules.contains(wrapper.rule.getClass())) {
                    continue;
                }
                if (!wrapper.isMultipleAllowed()) {
                    processedRules.add(wrapper.rule.getClass());
                }
                // The event's disabledRules property lists rule names separated by commas with no
                // trimming: "a,b" skips rules a and b, while "a, b" skips a and " b". An
                // application's own disable flag skips it on every event.
                String disabled = null;
                if (properties != null)
                    disabled = (String) properties.get("disabledRules");

                if ((!Utils.isEmpty(disabled) && Arrays.asList(disabled.split(",")).contains(wrapper.ruleApplication.getRule())) ||
                    wrapper.ruleApplication.isDisable()) {
                    continue; // Skip the disabled rule
                }

                // On no match, let another application of the same rule class still run
                if (!wrapper.matches(((DocumentEvent) message.getValue()).getDoc(), ((DocumentEvent) message.getValue()).getProperties(), message.getMessageId())) {
                    processedRules.remove(wrapper.rule.getClass());
                    continue;
                }

                // A wrapper is handled only by the dispatcher of its own mode. The other mode's
                // dispatcher skips it but has already recorded its class in processedRules, so
                // further applications of a single-use class are skipped there too.
                if (wrapper.isAsync() && asyncMode) {
                    // The queued message carries the application id, document id, event and the
                    // original headers; DispatchRule looks the wrapper up again by that id when it
                    // runs.
                    RuleMatchMessage match = new RuleMatchMessage(wrapper.ruleApplication);
                    match.setDocId(docId);
                    match.setEvent(message.getEvent());
                    match.setProperties(message.getHeaders());
                    log.trace("Queuing rule {} on {}", wrapper, ((DocumentEvent) message.getValue()).getDocId());
                    msg.send("Rule." + wrapper.definition.name(), match);
                } else if (!wrapper.isAsync() && !asyncMode) {
                    syncs.add(wrapper);
                }
            }

            // Sync rules run on this thread with the headers bound as a thread-local EventHeaders,
            // unbound even if a rule throws. An exception from one rule stops the rest of the
            // list.
            if (!syncs.isEmpty()) {
                Binder binder = Kernel.bind(EventHeaders.class).toThreadLocal(new EventHeaders(message.getHeaders()));
                try {
                    syncs.forEach((syncWrapper) -> {
                        log.trace("Invoking rule {} on {}", syncWrapper, ((DocumentEvent) message.getValue()).getDocId());
                        syncWrapper.execute(message.getEvent(), message.getValue().getDoc(), message.getHeaders());
                    });
                } finally {
                    if (binder != null) {
                        binder.unbind();
                    }
                }
            }
        }
    }

    /**
     * Consumer of one persistent "Rule." queue; the queue name is its id, exposed through
     * Identifiable.
     */
    private class DispatchRule implements MessageListener<RuleMatchMessage>, Identifiable {

        private String id;

        private DispatchRule(String id) {
            this.id = id;
        }

        @Unwrap
        @Timeout("${rule.timeout?1200000}") // 20 min timeout
        @Override
        public void newMessage(RuleMatchMessage msg) {
            // The wrapper is looked up when the message is consumed, so matches queued for a
            // deleted application are dropped and an updated one runs with its newest wrapper.
            RuleWrapper wrapper = ruleMap.get(msg.getRuleApplicationId());
            if (wrapper == null) {
                log.warn("Rule definition deleted {}", msg);
                return;
            }
            log.debug("Executing rule {} on {}", wrapper, msg.getDocId());
            // Queued rules run as the system user and reload the document by id, so a document
            // deleted since queuing is skipped; a Document.delete runs its rule without it.
            repository.runAsSystem(new Handler<Session>() {
                @Override
                public void handle(Session session) throws Exception {
                    // The queued headers are bound as EventHeaders for the rule, as in the sync
                    // path, and unbound once it returns or throws.
                    Binder binder = Kernel.bind(EventHeaders.class).toThreadLocal(new EventHeaders(msg.getProperties()));
                    try {
                        DocumentModel doc = session.getDocument(msg.getDocId());
                        if (doc == null && !"Document.delete".equals(msg.getEvent())) {
                            log.warn(msg.getDocId() + " deleted not invoking: " + wrapper.getId());
                            return;
                        }
                        wrapper.execute(msg.getEvent(), doc, msg.getProperties());
                    } finally {
                        if (binder != null) {
                            binder.unbind();
                        }
                    }
                }
            });
        }

        @Override
        public Serializable getId() {
            return id;
        }
    }
}
