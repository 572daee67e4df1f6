/*
 * Models one step in a directed workflow graph that a document passes through. start marks the
 * step as the document's current task and may apply its side effects. end may apply them, logs,
 * and then starts each outgoing edge whose condition matches the submitted data. The side effects
 * are an audit entry, a status change and a move to a folder, and audit applies them. Separately,
 * history records are inserted, looked up and closed through DbManager, keyed by document id and
 * node id.
 */
package com.dorsatec.workflow;

import com.dorsatec.DocumentModel;
import com.dorsatec.data.WorkflowHistory;
import com.dorsatec.data.document.DocumentAllocation;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.marshal.Exclude;
import com.dorsatec.kernel.marshal.Inline;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Expression;
import com.dorsatec.utils.Is;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowNode {

	private static final Logger log = LoggerFactory.getLogger(WorkflowNode.class);

	protected String id;
	@Exclude
	protected List<OutgoingNode> outgoing = new ArrayList<OutgoingNode>();

	@Exclude
	protected List<WorkflowNode> incoming = new ArrayList<WorkflowNode>();

	private String audit;
	private String auditDescription;
	private String status;
	private String statusField;
	/**
	 * Chooses when audit runs: "start" (the default) makes start run it, "end" makes end run it,
	 * and any other value means neither method runs it.
	 */
	private String auditOn = "start";
	private String node;
	@Inline
	private String label;

	@Exclude
	private Workflow workflow;
	
	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAudit() {
		return audit;
	}

	public void setAudit(String audit) {
		this.audit = audit;
	}

	public String getAuditDescription() {
		return this.auditDescription;
	}

	public void setAuditDescription(String auditDescription) {
		this.auditDescription = auditDescription;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusField() {
		return statusField;
	}

	public void setStatusField(String statusField) {
		this.statusField = statusField;
	}

	public String getAuditOn() {
		return this.auditOn;
	}

	public void setAuditOn(String auditOn) {
		this.auditOn = auditOn;
	}

	public String getNode() {
		return this.node;
	}

	public void setNode(String node) {
		this.node = node;
	}
	
	public List<OutgoingNode> getOutgoing() {
		return outgoing;
	}

	public void setOutgoing(List<OutgoingNode> outgoing) {
		this.outgoing = outgoing;
	}
	
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Workflow getWorkflow() {
		return workflow;
	}

	public void setWorkflow(Workflow workflow) {
		this.workflow = workflow;
	}

	/**
	 * Appends an edge from this node to the given node and returns this so calls can be chained;
	 * it does not call addIncomingNode on the target, so incoming counts must be recorded
	 * separately.
	 */
	public WorkflowNode add(WorkflowNode node) {
		outgoing.add(new OutgoingNode(node, this));
		return this;
	}

	public WorkflowNode add(WorkflowNode node, Expression<?> filter) {
		outgoing.add(new OutgoingNode(node, this, filter));
		return this;
	}
	
	public WorkflowNode add(WorkflowNode node, Expression<?> filter, String label) {
		outgoing.add(new OutgoingNode(node, this, filter, label));
		return this;
	}

	public WorkflowNode addAll(Collection<OutgoingNode> collection) {
		outgoing.addAll(collection);
		return this;
	}				

	/**
	 * Each of the three steps runs only when its configured string is non-empty, and every
	 * configured string is interpolated against the document first; the document is saved once at
	 * the end, and only if at least one step ran.
	 */
	protected void audit(DocumentModel doc) {
		boolean audited = false;
		if (!Is.empty(audit)) {
			WorkflowNode.log.trace("Adding audit {} -> {}", doc, doc.interpolate(audit));
			doc.audits().add(doc.interpolate(audit), doc.interpolate(this.auditDescription));
			audited = true;
		}
		if (!Is.empty(this.status)) {
			WorkflowNode.log.trace("Updating status {} -> {}", doc, doc.interpolate(status));
			doc.workflow().setStatus(doc.interpolate(statusField), doc.interpolate(this.status));
			audited = true;
		}

		if (!Is.empty(this.node)) {
			String path = doc.interpolate(this.node);
			WorkflowNode.log.trace("Moving document {} -> {}", doc, path);

			// The target folder is created when the session has no node at the interpolated path,
			// so moveTo always has an existing destination.
			if (doc.getSession().getNode(path) == null) {
				doc.getSession().createNode(path);
			}

			doc.moveTo(path);
			audited = true;
		}
		
		if (audited) {
			doc.save();
		}
	}
	
	/**
	 * Inserts the record at once with a start date and no end date; that open record is what
	 * getCurrentHistory later finds and endHistory closes.
	 */
	protected WorkflowHistory createHistory(DocumentModel doc, DocumentAllocation allocation) {
		WorkflowHistory history = new WorkflowHistory();
		history.setWorkflowNodeId(id);
		history.setDocId(doc.getDocId());
		history.setStartDate(DateUtils.now());
		history.setAllocation(allocation);
		Kernel.get(DbManager.class).insert(history);
		return history;
	}			
				
	/**
	 * Records this node's id as the document's task before the optional audit, so the task id is
	 * set even when auditOn is not "start".
	 */
	public void start(DocumentModel doc) {
		doc.workflow().setTaskId(id);
		WorkflowNode.log.trace("Starting {} on {}", this, doc);

		if ("start".equals(getAuditOn())) {
			audit(doc);
		}
	}

	public boolean isTarget() {
		return true;
	}

	/**
	 * Every matching edge is started, so two matching edges start two next nodes, and no match
	 * starts none; auditing and logging happen before any edge starts.
	 */
	public void end(DocumentModel doc, Map<String, String> data) {
		if ("end".equals(getAuditOn())) {
			audit(doc);
		}
		
		log(doc);

		for (OutgoingNode node : outgoing) {
			if (node.matches(doc, data)) {
				node.start(doc);
			}
		}
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getId().substring(0, 8) + "]";
	}

	/**
	 * The id parameter, not the field, names the node whose open record is closed; if no record
	 * with a null end date exists, nothing is written.
	 */
	public void endHistory(DocumentModel doc, String id) {
		WorkflowHistory history = getCurrentHistory(doc, id);

		if (history != null) {
			history.setEndDate(DateUtils.now());
			Kernel.get(DbManager.class).update(history);
		}
	}
	
	public WorkflowHistory getCurrentHistory(DocumentModel doc, String id) {
		return Kernel.get(DbManager.class).firstResult(WorkflowHistory.class,"FROM WorkflowHistory WHERE docId = :docId and workflowNodeId = :id AND endDate IS NULL", "docId", doc.getDocId(), "id", id);
	}
	
	/**
	 * Unlike getCurrentHistory the end date is ignored, so the returned record may be open or
	 * closed, whichever firstResult yields.
	 */
	public WorkflowHistory getPastHistory(DocumentModel doc, String id) {
		return Kernel.get(DbManager.class).firstResult(WorkflowHistory.class,"FROM WorkflowHistory WHERE docId = :docId and workflowNodeId = :id", "docId", doc.getDocId(), "id", id);
	}

	
	/**
	 * Depth-first walk: the visitor sees this node with its depth, then each unvisited target is
	 * marked before recursing, which stops cycles. The starting node is not marked here, so for A
	 * to B to A with an empty set the visits are A at 0, B at 1 and A again at 2.
	 */
	public void visit(BiConsumer<WorkflowNode, Integer> visitor, Set<WorkflowNode> visited, int level) {
		visitor.accept(this, level);
		
		getOutgoing().forEach(it -> {
			if (!visited.contains(it.getNode())) {
				visited.add(it.getNode());
				it.getNode().visit(visitor, visited, level + 1);			
			}			
		});
	}

	public void addIncomingNode(WorkflowNode incomingNode) {
		incoming.add(incomingNode);
	}

	/**
	 * Sums outgoing edges and recorded incoming nodes; isOrphan is true only when both lists are
	 * empty.
	 */
	public Integer getConnectionCount() {
		return getOutgoingConnectionCount() + getIncomingConnectionCount();
	}

	public Integer getOutgoingConnectionCount() {
		return outgoing.size();
	}

	public Integer getIncomingConnectionCount() {
		return incoming.size();
	}
	
	public boolean isOrphan() {
		return getConnectionCount() == 0;
	}

	public void log(DocumentModel doc) {
		log.debug("Ending {} on {}", this, doc);
	}

}
