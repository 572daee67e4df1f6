/*
 * Drives the workflow of one document through the workflow engine, and keeps a string context map
 * that task completions merge their data into. A task can be completed by id, by form name (looked
 * up in the current task's forms to find a target task id), or by the label of an outgoing node
 * whose condition matches the data. Reassignment replaces the document's parties, stores the new
 * allocation on the open workflow history row and writes an audit entry. setTaskId and setStatus
 * write metadata with events switched off, then mark the model dirty.
 */
package com.dorsatec.factets;

import com.dorsatec.AllocationOptions;
import com.dorsatec.DocumentModel;
import com.dorsatec.data.WorkflowHistory;
import com.dorsatec.data.party.Party;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Permission;
import com.dorsatec.document.facets.AbstractWorkflow;
import com.dorsatec.document.facets.Workflow;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.resolvers.PartyResolver;
import com.dorsatec.security.AccessDeniedException;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.workflow.OutgoingNode;
import com.dorsatec.workflow.WorkflowEngine;
import com.dorsatec.workflow.WorkflowNode;
import com.google.common.collect.ListMultimap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkflowImpl extends AbstractWorkflow implements Workflow {


    @In private WorkflowEngine engine;
    @In private PartyResolver partyResolver;
    @In private DbManager db;
    /**
     * Per-instance workflow context. getAll hands out this live map, not a copy.
     */
    private Map<String,String> context = new HashMap<>();

    /**
     * Stores the document model in the model field inherited from AbstractWorkflow.
     */
    public WorkflowImpl(DocumentModel doc) {
        model = doc;
    }

    public void set(String name, String value) {
        context.put(name, value);
    }

    public void set(Map<String, String> map) {
        context.putAll(map);
    }

    public Map<String,String> getAll() {
        return context;
    }

    public Object get(String name) {
        return context.get(name);
    }

    /**
     * Looks the form name up among the current task's forms and uses the first entry's text before
     * "<-" as the task id. For example, an entry "approve<-review" completes task "approve". An
     * unknown name throws and lists the valid form names.
     */
    public void completeForm(String formName, Map<String, String> data) {
        ListMultimap<String,String> formMap = engine.getFormsByTask(getCurrentTaskId());
        List<String> forms = formMap.get(formName);
        if ( forms.isEmpty()) {
            throw new ValidationException("Invalid form " +formName +", valid forms are: " + formMap.keySet());
        }
        completeTask(forms.get(0).split("<-")[0], data);

    }

    public void completeTask(String taskId, Map<String, String> data) {
        // A null task id means the current task.
        String id = taskId == null ? getCurrentTaskId() : taskId;
        WorkflowNode node = engine.getWorkflowNode(id);
        if ( node != null) {
            set("task_id", node.getId());
            set("task_label", node.getLabel());
        }
        set(data);
        // task_id and task_label go into the context before the data is merged, so data with the
        // same keys overrides them. The engine receives only the caller's data map.
        engine.completeTask(model, id,data);
    }

    /**
     * The label must first be a form key of the current task (a case-sensitive lookup). Then the
     * first outgoing node whose label matches ignoring case and whose condition matches the data
     * is ended. If none qualifies, a ValidationException is thrown.
     */
    public void completeTaskByLabel(String label, Map<String, String> data) {
        ListMultimap<String,String> formMap = engine.getFormsByTask(getCurrentTaskId());
        List<String> forms = formMap.get(label);
        if ( forms.isEmpty()) {
            throw new ValidationException("Invalid form " +label +", valid forms are: " + formMap.keySet());
        }
        List<OutgoingNode> nodes = engine.getWorkflowNode(getCurrentTaskId()).getOutgoing();
        for ( OutgoingNode it: nodes) {
            if ( label.equalsIgnoreCase(it.getNode().getLabel()) && it.matches(model,data)) {
                it.getNode().end(model,data);
                return;
            }

        }
        throw new ValidationException("Invalid task " +label +", valid tasks are: " + formMap.keySet());
    }

    public void startWorkflow(String workflow) {
        engine.startWorkflow(model, workflow);
    }

    public String getCurrentTaskLabel() {
        String id = getCurrentTaskId();
        // Null when the document has no current task. Otherwise the node's label is returned, with
        // the id passed to Utils.def as the default.
        if ( Is.empty(id) ) return null;
        WorkflowNode node = engine.getWorkflowNode(id);
        return (String) Utils.def(node.getLabel(), id);
    }

    public void setTaskId(String taskId) {
        // Events are switched off so the metadata write dispatches nothing. The caller's earlier
        // setting is then restored rather than forced on.
        boolean eventsEnabled =  model.isEventsEnabled();
        model.setEventsEnabled(false);
        model.metadata().set("workflow_id", taskId);
        model.setEventsEnabled(eventsEnabled);
        model.markDirty();
    }

    public void setStatus(String index, String value) {
        boolean eventsEnabled =  model.isEventsEnabled();
        model.setEventsEnabled(false);
        model.metadata().set(index, value);
        model.setEventsEnabled(eventsEnabled);
        model.markDirty();

    }

    public WorkflowHistory getCurrentHistory() {
        // The open history row is the one with no end date. firstResult returns a single match.
        return db.firstResult(WorkflowHistory.class, "FROM WorkflowHistory WHERE endDate IS NULL AND docId = :docId", new Object[]{"docId", model.getDocId()});
    }

    /**
     * Needs an open history row, and needs the allocation options to hold at least one allocation.
     * Only the first allocation is recorded.
     */
    private void updateWorkflowHistoryForAllocation(AllocationOptions options) {
        WorkflowHistory currentWorkflowHistory = model.workflow().getCurrentHistory();
        currentWorkflowHistory.setAllocation(options.getAllocations().get(0));
        db.update(currentWorkflowHistory);
    }

    public void reassignDocToParties(String parties, String instruction) {
        User currentUser = model.getSession().getUser();
        // Requires both an active workflow and WORKFLOW_ADMIN. Either one missing denies access.
        if ( !model.workflow().inWorkflow() || !model.security().has(Permission.WORKFLOW_ADMIN)) {
            throw new AccessDeniedException("Access Denied: " + "User" + currentUser.getName() +  " on docId: " + model.getDocId());
        }
        parties = model.interpolate(parties);
        partyResolver.validateUser(parties, "Must specify a user");
        partyResolver.validateParties(parties);
        // The current parties are captured before they are removed, so the audit can report the
        // old allocation.
        List<Party> originalAllocation = model.parties().getAll();
        List<Party> list = partyResolver.resolveParties(parties);

        model.parties().remove(model.parties().getAll());
        AllocationOptions options = new AllocationOptions();
        options.setInstruction(model.interpolate(instruction));
        options.setFrom(currentUser);
        options.setRead(false);
        // The new allocation is marked unread and fires its event.
        // updateWorkflowHistoryForAllocation depends on add having filled in the options'
        // allocations.
        options.fireEvent(true);

        model.parties().add(list, options);
        updateWorkflowHistoryForAllocation(options);
        String auditMessage = createAuditMessageForAllocation(currentUser.getName(),originalAllocation,options,instruction);
        model.audits().add("REASSIGNED_WORKFLOW", auditMessage);

    }

    /**
     * Builds a message of the form "User u Reassigned from :[old] To: [new]" followed by the first
     * allocation's id. The raw, uninterpolated instruction is appended only when it is not empty.
     */
    private String createAuditMessageForAllocation(String username, List<Party> original, AllocationOptions options, String instruction) {
        String audit = "User "+ username + " Reassigned from :[" + partyResolver.toString(original)+"]";
        audit += " To: ["+partyResolver.toString(options.getParties()) +"]";
        audit += "New allocation id: " +options.getAllocations().get(0).getAllocationId();
        if ( !Utils.isEmpty(instruction)) {
            audit += "; Instructions: ["+ instruction+"]";
        }
        return audit;

    }



}
