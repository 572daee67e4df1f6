/*
 * Loads workflow graphs from XML documents under System/workflow/ and keeps them in two shared
 * maps: workflows by lower-cased name, and nodes by id across every workflow. Graphs are loaded at
 * start, when a workflow document changes, and on import. register replaces an older graph, drops
 * its menu actions, indexes the new nodes and subscribes its event nodes. Documents move forward
 * when a form action or completeTask ends a node, when a matching document event ends an event
 * node, or when the scheduled timers pass finds a timer that is due.
 */
package com.dorsatec.workflow;

import com.dorsatec.DocumentEvent;
import com.dorsatec.DocumentModel;
import com.dorsatec.Repository;
import com.dorsatec.Session;
import com.dorsatec.dao.MetaModelFieldDao;
import com.dorsatec.data.node.MetaModel;
import com.dorsatec.data.node.MetaModelField;
import com.dorsatec.data.party.DistributionMethod;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.Message;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.messaging.MessageListener;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.schedule.Schedule;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.node.IndexField;
import com.dorsatec.pql.PQL;
import com.dorsatec.rule.RuleManager;
import com.dorsatec.utils.CompositeListValueResolver;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.ExceptionHandler;
import com.dorsatec.utils.Expression;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.MapValueResolver;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.calendar.SmartDateValue;
import com.dorsatec.web.ActionResource;
import com.dorsatec.web.Authenticate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Keeps every workflow of System/workflow in memory and drives documents through them. A workflow
 * file reads:
 * <pre>
 * &lt;workflow version="1" date="2024-01-31"&gt;
 *   &lt;start id="..."/&gt;                 the entry (else the first node)
 *   &lt;task id="..." label="..." file="true"/&gt;
 *   &lt;party id="..." party="${owner}" distributionMethod="ROTATIONAL" instruction="..." allocateMethod="..."/&gt;
 *   &lt;form id="MetaModelName" name="..." label="..." menu="..." documentBased="false" currentUsersOnly="false"/&gt;
 *   &lt;rule id="..." rule="addAudit"&gt;&lt;property name="audit"&gt;...&lt;/property&gt;&lt;/rule&gt;
 *   &lt;conditional id="..."/&gt;  &lt;conditionalOnce id="..."/&gt;
 *   &lt;event id="..." event="Document.update_index" async="true" filter="..."/&gt;
 *   &lt;timer id="..." time="2d"/&gt;           a period, or a date expression such as ${due}
 *   &lt;end id="..."/&gt;
 *   &lt;edge from="..." to="..." label="..." filter="PQL or Groovy"/&gt;
 * &lt;/workflow&gt;
 * </pre>
 * Every node also takes audit, auditDescription, status, statusField, auditOn and node. Forms
 * leaving the start become menu actions that create a document (or, when documentBased, act on
 * one); forms leaving a task become actions on the documents in that task.
 */
@Singleton
@AutoStart(priority = 20, role = "papertrail")
@Path("workflow")
@Authenticate
public class WorkflowEngineImpl implements WorkflowEngine {

	private static final Logger log = LoggerFactory.getLogger(WorkflowEngineImpl.class);
	/**
	 * A workflow named X is read from System/workflow/X.xml.
	 */
	private static final String PATH = "System/workflow/";

	@In
	private DbManager db;
	@In
	private Repository repository;
	@In
	private MessageBus msg;

	/** Lower-cased workflow name to workflow. */
	private Map<String, Workflow> workflows = new ConcurrentHashMap<>();
	/**
	 * Node id to node for every loaded workflow. Ids are global keys, so a node of a later
	 * workflow with the same id replaces the earlier entry.
	 */
	private Map<String, WorkflowNode> nodes = new ConcurrentHashMap<>();
	/** Events ("event|async") that already have a listener. */
	private Set<String> listening = ConcurrentHashMap.newKeySet();

	/**
	 * Runs as the system, so loading each entity's document does not depend on a user's access.
	 */
	@Start
	public void start() {
		repository.runAsSystem(session -> {
			for (com.dorsatec.data.Workflow entity : db.list(com.dorsatec.data.Workflow.class)) {
				load(session, entity.getName());
			}
		});
	}

	/**
	 * The workflow name is the filename without ".xml", with its case kept. For example,
	 * Intake.xml loads as Intake.
	 */
	@Observer("Document.create, Document.update_content, Document.checkin, Document.restore (node == 'System/workflow')")
	public void changed(DocumentEvent event) {
		repository.runAsSystem(session -> {
			DocumentModel doc = session.getDocument(event.getDocId());
			if (doc != null && doc.getFilename().toLowerCase().endsWith(".xml")) {
				load(doc.getFilename().substring(0, doc.getFilename().length() - 4), doc);
			}
		});
	}

	@Observer("Workflow.remove")
	public void removed(com.dorsatec.data.Workflow entity) {
		// Nodes are removed only when their graph is the removed one, so an entry since taken over
		// by another workflow's node stays.
		Workflow old = workflows.remove(entity.getName().toLowerCase());
		if (old != null) {
			unregisterActions(old);
			nodes.values().removeIf(node -> node.getWorkflow() == old);
		}
	}

	private void load(Session session, String name) {
		load(name, session.getDocument(PATH + name + ".xml"));
	}

	/** The document is given as the event names it: its path may not be in the index yet. */
	private void load(String name, DocumentModel doc) {
		// Read or parse failures go to ExceptionHandler instead of register, so the previously
		// registered graph stays in place.
		try {
			if (doc == null) {
				log.warn("Workflow {} has no {}", name, PATH + name + ".xml");
				return;
			}
			try (InputStream in = doc.content().read()) {
				register(parseWorkflow(name, in));
			}
		} catch (Exception e) {
			ExceptionHandler.handleError(e, "Failed to load workflow: " + name, WorkflowEngineImpl.class);
		}
	}

	private void register(Workflow workflow) {
		// unregisterActions reads the old forms from nodes, so it has to run before the old nodes
		// are removed.
		Workflow old = workflows.put(workflow.getName().toLowerCase(), workflow);
		if (old != null) {
			unregisterActions(old);
			nodes.values().removeIf(node -> node.getWorkflow() == old);
		}
		// Unlinked event nodes are entries of their own, so their branches are collected too.
		Set<WorkflowNode> visited = new HashSet<>();
		// The visitor only indexes nodes and leaves the Workflow root out of nodes. One visited
		// set is passed to every walk below.
		BiConsumer<WorkflowNode, Integer> collect = (node, level) -> {
			if (node != workflow) {
				nodes.put(node.getId(), node);
			}
		};
		workflow.visit(collect, visited, 0);
		// Each event node is walked as an entry of its own, and its event is subscribed with the
		// node's async flag.
		for (String event : workflow.getEvents().keySet()) {
			for (EventNode node : workflow.getEvents().get(event)) {
				node.visit(collect, visited, 0);
				listen(event, node.isAsync());
			}
		}
		// Iterates a snapshot of nodes and registers actions only for this workflow's forms.
		for (WorkflowNode node : new ArrayList<>(nodes.values())) {
			if (node.getWorkflow() == workflow && node instanceof FormNode) {
				registerActions(workflow, (FormNode) node);
			}
		}
		// Validation notes from parsing are only logged; they do not stop registration.
		workflow.getValidations().forEach((id, error) -> log.warn("Workflow {}: {} {}", workflow.getName(), id, error));
		if (log.isDebugEnabled()) {
			log.debug("Loaded workflow {}:\n{}", workflow.getName(), workflow.getOutgoing().isEmpty() ? "" : workflow.prettyPrint());
		}
	}

	/**
	 * A form leaving the start (or the workflow itself) creates a document, or completes the form on
	 * a given document when documentBased; a form leaving another node is an action on the
	 * documents waiting in that node.
	 */
	private void registerActions(Workflow workflow, FormNode form) {
		ActionResource actions = Kernel.get(ActionResource.class);
		// The action label falls back from the form's label to its name, then its id.
		String label = (String) Utils.def(form.getLabel(), Utils.def(form.getName(), form.getId()));
		// One action is registered per incoming node, so a form reachable from two sources gets
		// two actions.
		for (WorkflowNode source : form.incoming) {
			ActionInstance action = new ActionInstance();
			action.setMenu(form.getMenu());
			action.setLabel(label);
			action.setUser(form.isCurrentUsersOnly());
			// The filter on the source's edge into this form limits where the action applies.
			Expression<?> filter = edge(source, form).getExpression();
			action.setName(actionName(workflow, form, source));
			// A start form either creates a new document or, when documentBased, acts on an
			// existing one. Any other form acts on documents waiting in the source node.
			if (fromStart(source)) {
				action.setDocumentBased(form.isDocumentBased());
				if (form.isDocumentBased()) {
					actions.registerActionInstance(new WorkflowTriggerAction(workflow.getName(), form, filter), action);
				} else {
					actions.registerActionInstance(new WorkflowStartAction(workflow.getName(), form), action);
				}
			} else {
				actions.registerActionInstance(new WorkflowFormAction(source.getId(), form.getId(), filter), action);
			}
		}
	}

	/** The menu actions of a workflow that is replaced or removed go with it. */
	private void unregisterActions(Workflow old) {
		// Names are rebuilt from the same parts as in registerActions, so the two must stay in
		// step.
		for (WorkflowNode form : nodes.values()) {
			if (form.getWorkflow() == old && form instanceof FormNode) {
				for (WorkflowNode source : form.incoming) {
					Kernel.get(ActionResource.class).unregisterAction(actionName(old, form, source));
				}
			}
		}
	}

	private static boolean fromStart(WorkflowNode source) {
		return source instanceof StartNode || source instanceof Workflow;
	}

	/** The action of a form entered from the start is named by the form; from another node, by both. */
	private static String actionName(Workflow workflow, WorkflowNode form, WorkflowNode source) {
		// For form F in workflow W: entered from the start, the name is workflow:W:F; entered from
		// task T, it is workflow:W:F:T.
		return "workflow:" + workflow.getName() + ":" + form.getId() + (fromStart(source) ? "" : ":" + source.getId());
	}

	private OutgoingNode edge(WorkflowNode source, WorkflowNode target) {
		// Returns the first edge from source to target, or null when there is none.
		return source.getOutgoing().stream().filter(edge -> edge.getNode() == target).findFirst().orElse(null);
	}

	private void listen(String event, boolean async) {
		// The key holds both the event and the mode, so each event gets at most one listener per
		// mode, however many nodes or workflows wait on it.
		if (!listening.add(event + "|" + async)) {
			return;
		}
		MessageListener<Message<DocumentEvent>> listener = message -> fire(message, async);
		if (async) {
			msg.addListener(event + " (LOCAL)", listener);
		} else {
			msg.addSyncListener(event + " (LOCAL)", listener);
		}
	}

	/**
	 * Ends the first event node of the document's workflow that waits on this event (after its
	 * current task, or anywhere when nothing leads to it) and whose filter matches.
	 */
	private void fire(Message<DocumentEvent> message, boolean async) {
		// An async message reloads the document by id under a system session; a sync one uses the
		// document carried by the event. The boolean passed on is the sync flag, so async handling
		// passes false.
		if (async) {
			repository.runAsSystem(session -> {
				fire(message, session.getDocument(message.getValue().getDocId()), false);
			});
		} else {
			fire(message, message.getValue().getDoc(), true);
		}
	}

	private void fire(Message<DocumentEvent> message, DocumentModel doc, boolean sync) {
		// The document's current task decides the workflow. A document in no known task, or in a
		// workflow with no node for this event, is ignored.
		WorkflowNode current = doc == null ? null : nodes.get(Utils.def(doc.workflow().getCurrentTaskId(), ""));
		if (current == null || current.getWorkflow() == null || current.getWorkflow().getEvents().get(message.getEvent()) == null) {
			return;
		}
		for (EventNode node : current.getWorkflow().getEvents().get(message.getEvent())) {
			// Skips nodes of the other mode (isAsync equals sync exactly when the modes differ).
			// Also skips linked nodes that do not directly follow the current task; unlinked nodes
			// apply from anywhere in the workflow.
			if (node.isAsync() == sync || (node._linked && !node.incoming.contains(current))) {
				continue;
			}
			// Message headers become string data, which the filter can read and the node receives.
			Map<String, String> data = new HashMap<>();
			if (message.getHeaders() != null) {
				message.getHeaders().forEach((key, value) -> data.put(key, value == null ? null : value.toString()));
			}
			// The filter must return Boolean TRUE; any other result, null included, skips the
			// node. It resolves both document values and header data.
			if (node.getExpression() != null && !Boolean.TRUE.equals(node.getExpression().run(
					new CompositeListValueResolver(doc.getValueResolver(), new MapValueResolver(data))))) {
				continue;
			}
			log.debug("{} fired {} on {}", message.getEvent(), node, doc);
			// Only the first matching node is ended, and the document is saved right after it.
			node.end(doc, data);
			doc.save();
			return;
		}
	}

	/**
	 * Ends the timers whose time has come for the documents waiting in the node before them.
	 */
	@Schedule("${workflow.timer.schedule?60}")
	public void timers() {
		for (WorkflowNode node : nodes.values()) {
			if (!(node instanceof TimerNode)) {
				continue;
			}
			TimerNode timer = (TimerNode) node;
			// Each timer is checked once for every node leading into it.
			for (WorkflowNode source : timer.incoming) {
				repository.runAsSystem(session -> {
					// For duration timers the query keeps only open histories started on or before
					// the cutoff from getTriggerTimestamp. For date timers it fetches every open
					// history, and each document's own date is compared below.
					List<com.dorsatec.data.WorkflowHistory> waiting = timer.isDurationBased()
							? db.query(com.dorsatec.data.WorkflowHistory.class, "FROM WorkflowHistory WHERE workflowNodeId = :id AND endDate IS NULL AND startDate <= :cutoff",
									"id", source.getId(), "cutoff", new Date(timer.getTriggerTimestamp()))
							: db.query(com.dorsatec.data.WorkflowHistory.class, "FROM WorkflowHistory WHERE workflowNodeId = :id AND endDate IS NULL", "id", source.getId());
					for (com.dorsatec.data.WorkflowHistory history : waiting) {
						DocumentModel doc = session.getDocument(history.getDocId());
						// History rows can be stale, so only documents still in the source task
						// are advanced.
						if (doc == null || !doc.workflow().inTask(source.getId())) {
							continue;
						}
						if (!timer.isDurationBased()) {
							Date due = null;
							try {
								// The time is interpolated against the document, so ${due} becomes
								// that document's due value. An unparsable date is logged and
								// leaves due null.
								due = SmartDateValue.getDate(doc.interpolate(timer.getTime()));
							} catch (IllegalArgumentException e) {
								log.warn("Timer {} on {}: {}", timer.getId(), doc.getDocId(), e.getMessage());
							}
							// A missing date, or one still in the future, waits for a later run.
							if (due == null || due.after(DateUtils.now())) {
								continue;
							}
						}
						log.debug("{} expired on {}", timer, doc);
						// The timer ends with empty data, and each document is saved on its own.
						timer.end(doc, new HashMap<>());
						doc.save();
					}
				});
			}
		}
	}

	@Override
	public void startWorkflow(DocumentModel doc, String workflowName) {
		// The lookup ignores case. A null name, or a workflow with no entry node, is refused.
		Workflow workflow = workflowName == null ? null : workflows.get(workflowName.toLowerCase());
		if (workflow == null || workflow.getOutgoing().isEmpty()) {
			throw new ValidationException("Unknown or empty workflow: " + workflowName);
		}
		log.debug("Starting workflow {} on {}", workflowName, doc);
		workflow.start(doc);
	}

	/**
	 * The node is looked up by id, else by label within the document's current workflow. It must be
	 * the current task or follow it, or leave the start (start forms).
	 */
	@Override
	public void completeTask(DocumentModel doc, String taskId, Map<String, String> data) {
		// A document with no current task id looks up "", which finds no node.
		WorkflowNode current = nodes.get(Utils.def(doc.workflow().getCurrentTaskId(), ""));
		WorkflowNode node = taskId == null ? null : nodes.get(taskId);
		// The label fallback needs a current task and searches only that task's workflow; when
		// labels repeat, the first match wins.
		if (node == null && taskId != null && current != null) {
			node = nodes.values().stream().filter(n -> n.getWorkflow() == current.getWorkflow() && taskId.equalsIgnoreCase(n.getLabel())).findFirst().orElse(null);
		}
		if (node == null) {
			throw new ValidationException("Invalid task: " + taskId);
		}
		// Active means the node is the current task, directly follows it, or leaves the start or
		// the workflow root, so start forms can be completed on any document.
		boolean active = (current != null && (node == current || node.incoming.contains(current)))
				|| node.incoming.stream().anyMatch(n -> n instanceof StartNode || n instanceof Workflow);
		if (!active) {
			throw new ValidationException("Task " + taskId + " is not active on " + doc.getFilename());
		}
		log.debug("Completing {} on {}", node, doc);
		// Nothing is saved here.
		node.end(doc, data == null ? new HashMap<>() : data);
	}

	@Override
	public WorkflowNode getWorkflowNode(String nodeId) {
		return nodeId == null ? null : nodes.get(nodeId);
	}

	@Override
	public ListMultimap<String, String> getFormsByTask(String taskId) {
		// Each form after the task is keyed by its name, its label and the edge label, each with
		// the value formId<-taskId, and a repeated pair is added only once. For example, form F
		// named Approve after task T gives Approve → F<-T.
		ListMultimap<String, String> forms = ArrayListMultimap.create();
		WorkflowNode task = getWorkflowNode(taskId);
		if (task != null) {
			for (OutgoingNode edge : task.getOutgoing()) {
				if (edge.getNode() instanceof FormNode) {
					FormNode form = (FormNode) edge.getNode();
					for (String key : new String[] { form.getName(), form.getLabel(), edge.getLabel() }) {
						if (!Is.empty(key) && !forms.containsEntry(key, form.getId() + "<-" + taskId)) {
							forms.put(key, form.getId() + "<-" + taskId);
						}
					}
				}
			}
		}
		return forms;
	}

	@Override
	public List<IndexField> getIndexesForWorkflow(String workflowName) {
		List<IndexField> list = new ArrayList<>();
		// workflowName must not be null because it is lower-cased before the lookup. Fields come
		// from each form id's MetaModel; forms without a model add nothing.
		Workflow workflow = workflows.get(workflowName.toLowerCase());
		if (workflow != null) {
			for (String form : workflow.getForms()) {
				MetaModel model = db.firstResult(MetaModel.class, "FROM MetaModel WHERE name = :name", "name", form);
				if (model != null) {
					for (MetaModelField field : model.getFields()) {
						list.add(MetaModelFieldDao.get(field));
					}
				}
			}
		}
		return list;
	}

	/**
	 * An empty file gives an empty workflow (as the Workflow DAO creates it). An invalid edge or
	 * event filter, or an edge to an unknown node, is refused; unconnected nodes and forms that
	 * lead nowhere are noted in the validations.
	 */
	@Override
	public Workflow parseWorkflow(String name, InputStream xml) {
		Workflow workflow = new Workflow();
		workflow.setName(name);
		// The Workflow object is the root of the graph; its id is "workflow:" plus the name.
		workflow.setId("workflow:" + name);
		try {
			byte[] bytes = IOUtils.toByteArray(xml);
			// Blank content returns the bare root, which has no entry node, so startWorkflow
			// refuses it as empty.
			if (new String(bytes).trim().isEmpty()) {
				return workflow;
			}
			SAXReader reader = new SAXReader();
			// With DOCTYPE declarations refused, the parser reads no DTD and expands no entities
			// declared in one.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = reader.read(new ByteArrayInputStream(bytes));
			Element root = document.getRootElement();
			workflow.version = Utils.def(root.attributeValue("version"), "");
			workflow.date = Utils.def(root.attributeValue("date"), "");
			Map<String, WorkflowNode> parsed = new LinkedHashMap<>();
			WorkflowNode entry = null;
			// Nodes are created first, in file order, so an edge can name a node declared anywhere
			// in the file.
			for (Element el : root.elements()) {
				if (el.getName().equals("edge")) {
					continue;
				}
				WorkflowNode node = createNode(workflow, el);
				node.setWorkflow(workflow);
				parsed.put(node.getId(), node);
				// The entry is the first node unless a start element appears, and then the first
				// start element wins. For example, task A, start S, start S2 gives S.
				if (entry == null || (el.getName().equals("start") && !(entry instanceof StartNode))) {
					entry = node;
				}
			}
			for (Element el : root.elements("edge")) {
				WorkflowNode from = parsed.get(el.attributeValue("from"));
				WorkflowNode to = parsed.get(el.attributeValue("to"));
				if (from == null || to == null) {
					throw new ValidationException("Edge to or from an unknown node: " + el.attributeValue("from") + " -> " + el.attributeValue("to"));
				}
				// Each edge is recorded in both directions: as an outgoing edge with its filter
				// and label, and as an incoming node on the target.
				from.add(to, filter(el.attributeValue("filter")), el.attributeValue("label"));
				to.addIncomingNode(from);
				// A linked event node fires only right after one of its sources; an unlinked one
				// fires from any task.
				if (to instanceof EventNode) {
					((EventNode) to)._linked = true;
				}
			}
			if (entry != null) {
				// The root leads to the entry like an edge, so fromStart treats a form that is
				// itself the entry as a start form.
				workflow.add(entry);
				entry.addIncomingNode(workflow);
			}
			for (WorkflowNode node : parsed.values()) {
				// Orphan nodes and dead-end forms are only noted here, not refused.
				if (node.isOrphan()) {
					workflow.getValidations().put(node.getId(), "is not connected");
				}
				if (node instanceof FormNode && ((FormNode) node).requiresOutgoingConnections()) {
					workflow.getValidations().put(node.getId(), "has no fields, audit or outgoing connection");
				}
			}
			return workflow;
		} catch (IOException | DocumentException | SAXException e) {
			throw new ValidationException("Invalid workflow " + name + ": " + e.getMessage());
		}
	}

	private WorkflowNode createNode(Workflow workflow, Element el) {
		Map<String, String> attributes = new HashMap<>();
		el.attributes().forEach(attribute -> attributes.put(attribute.getName(), attribute.getValue()));
		// Removing id, and the node-specific attributes in the cases below, leaves only the
		// generic attributes for Reflection.load to set.
		String id = attributes.remove("id");
		if (Is.empty(id)) {
			throw new ValidationException("A " + el.getName() + " node has no id");
		}
		WorkflowNode node;
		switch (el.getName()) {
			case "start":
				node = new StartNode(id);
				break;
			case "end":
				node = new EndNode(id);
				break;
			case "task":
				node = new TaskNode();
				break;
			case "party":
				node = new PartyNode();
				if (attributes.containsKey("distributionMethod")) {
					((PartyNode) node).setDistributionMethod(DistributionMethod.valueOf(attributes.remove("distributionMethod").toUpperCase()));
				}
				break;
			case "form":
				node = new FormNode();
				workflow.getForms().add(id);
				break;
			case "rule":
				Map<String, String> properties = new HashMap<>();
				for (Element property : el.elements("property")) {
					// A property's value is its value attribute or, when that is absent, the
					// element's text.
					properties.put(property.attributeValue("name"), Utils.def(property.attributeValue("value"), property.getText()));
				}
				RuleManager rules = Kernel.get(RuleManager.class);
				String rule = attributes.remove("rule");
				// Rules must already be known to RuleManager when the workflow is parsed.
				if (!rules.getRuleNames().contains(rule)) {
					throw new ValidationException("Unknown rule " + rule + " in node " + id);
				}
				node = new RuleNode().rule(rules.getRule(rule, properties));
				break;
			case "conditional":
				node = new ConditionalNode();
				break;
			case "conditionalOnce":
				node = new ConditionalOnceNode();
				break;
			case "event":
				// async defaults to true; only the literal "false" makes the node synchronous.
				EventNode event = new EventNode(id, attributes.remove("event"), !"false".equals(attributes.remove("async")));
				event.setExpression(filter(attributes.remove("filter")));
				// Several event nodes can wait on the same event; each is kept under the event
				// name.
				workflow.getEvents().put(event.getEvent(), event);
				node = event;
				break;
			case "timer":
				node = new TimerNode(id, attributes.remove("time"));
				break;
			default:
				throw new ValidationException("Unknown workflow node: " + el.getName());
		}
		node.setId(id);
		com.dorsatec.utils.Reflection.load(node, attributes);
		return node;
	}

	/**
	 * An empty filter means no condition. The filter text decides its language: PQL is compiled by
	 * PQL, anything else by ExpressionUtils.
	 */
	private Expression<?> filter(String filter) {
		if (Is.empty(filter)) {
			return null;
		}
		FilterExpression expression = GenericFilterExpression.getFilterExpression(filter);
		if (!expression.isValid()) {
			throw new ValidationException("Invalid filter " + filter + ": " + expression.getValidationErrors());
		}
		return expression.getType() == FilterExpressionType.PQL ? PQL.compile(filter) : ExpressionUtils.compile(filter);
	}

	@Override
	public void importWorkflow(String filename, File dir) {
		Session session = Kernel.get(Session.class);
		try {
			// Every .yml file in the folder is imported as entities; a folder that cannot be
			// listed gives none.
			File[] forms = dir.listFiles((d, n) -> n.toLowerCase().endsWith(".yml"));
			for (File yml : forms == null ? new File[0] : forms) {
				session.importEntities(FileUtils.readFileToString(yml));
			}
			// The Workflow entity is created only when it is missing, so importing again keeps the
			// existing one.
			if (db.resolve(com.dorsatec.data.Workflow.class, filename) == null) {
				com.dorsatec.data.Workflow entity = new com.dorsatec.data.Workflow();
				entity.setName(filename);
				db.getDao(com.dorsatec.data.Workflow.class).create(entity);
			}
			File xml = new File(dir, filename + ".xml");
			DocumentModel doc = session.getDocument(PATH + filename + ".xml");
			// The XML is read twice: once to store it in the document, and once to parse it and
			// register it straight away.
			try (InputStream in = new FileInputStream(xml)) {
				doc.content().write(in);
			}
			doc.save();
			try (InputStream in = new FileInputStream(xml)) {
				register(parseWorkflow(filename, in));
			}
			log.info("Imported workflow {}", filename);
		} catch (IOException e) {
			throw Utils.wrapIfNecessary(e);
		}
	}

	@Override
	public FileObject export(Session session, String workflowName) {
		DocumentModel doc = session.getDocument(PATH + workflowName + ".xml");
		if (doc == null) {
			throw new ValidationException("Unknown workflow: " + workflowName);
		}
		Map<String, FileObject> files = new LinkedHashMap<>();
		// The document is read twice: once for the zip entry, and once to find the form names.
		files.put(workflowName + ".xml", new FileObject(doc.content().read(), workflowName + ".xml"));
		List<MetaModel> models = new ArrayList<>();
		try (InputStream in = doc.content().read()) {
			for (String form : parseWorkflow(workflowName, in).getForms()) {
				MetaModel model = db.firstResult(MetaModel.class, "FROM MetaModel WHERE name = :name", "name", form);
				if (model != null) {
					models.add(model);
				}
			}
		} catch (IOException e) {
			throw Utils.wrapIfNecessary(e);
		}
		if (!models.isEmpty()) {
			// forms.yml is added only when at least one form has a meta model.
			files.put("forms.yml", FileObject.fromText(session.exportEntities(models), "forms.yml"));
		}
		return FileUtils.zip(files).filename(workflowName + ".zip");
	}

	/**
	 * Completes the current task of a document with the posted values (the remote client's call); a
	 * request without a body posts none.
	 */
	@POST
	@Path("completeTask/{docId}")
	public void completeTask(@PathParam("docId") String docId, Map<String, String> data) {
		DocumentModel doc = Kernel.get(Session.class).getDocument(docId);
		if (doc == null) {
			throw new ValidationException("Document not found: " + docId);
		}
		// Goes through the document's own workflow handle, then saves the document.
		doc.workflow().completeTask(data == null ? new HashMap<>() : data);
		doc.save();
	}

	@GET
	@Path("nodeById/{id}")
	@Produces("application/json")
	public WorkflowNode nodeById(@PathParam("id") String id) {
		return getWorkflowNode(id);
	}
}
