/*
 * Assigns the document to one party when this workflow node starts, and keeps a workflow history
 * entry for that assignment. start closes the history of the task being left and picks the target:
 * either the interpolated party name or the user from an earlier history of this node. It then
 * replaces every current party with that target, records new history and runs the base start. If
 * the node's only outgoing link leads to an EndNode, the workflow ends at once; end closes this
 * node's history after the base end.
 */
package com.dorsatec.workflow;

import com.dorsatec.AllocationOptions;
import com.dorsatec.DocumentModel;
import com.dorsatec.data.WorkflowHistory;
import com.dorsatec.data.party.DistributionMethod;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartyNode extends WorkflowNode {
    private static final Logger log = LoggerFactory.getLogger(PartyNode.class);

    private String party;
    private DistributionMethod distributionMethod;
    private String instruction;
    private String allocateMethod;

    public String getParty() {
        return party;
    }

    public void setParty(String party) {
        this.party = party;
    }

    public PartyNode party(String party) {
        setParty(party);
        return this;
    }

    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    public DistributionMethod getDistributionMethod() {
        return distributionMethod;
    }

    public void setDistributionMethod(DistributionMethod distributionMethod) {
        this.distributionMethod = distributionMethod;
    }

    @Override
    public void start(DocumentModel doc) {
        // Restarting the current task under the "original recipient" method returns early, so the
        // existing allocation and history stay in place.
        if (id.equals(doc.workflow().getCurrentTaskId()) && "original recipient".equalsIgnoreCase(allocateMethod)) {
            log.debug("Node already started: {}, skipping start", this);
            return;
        }

        // Closes the history of the task being left before allocate opens a new entry for this
        // node.
        if (doc.workflow().inWorkflow()) {
            endHistory(doc, doc.workflow().getCurrentTaskId());
        }

        // The party "nobody" (any case) skips allocation and its own history but still runs the
        // base start; party must not be null here.
        if (!party.equalsIgnoreCase("nobody")) {
            if (Utils.isEmpty(allocateMethod) || allocateMethod.equalsIgnoreCase("original recipient")) {
                // An earlier history for this node sends the document back to the user who held it
                // then, not to the interpolated party.
                WorkflowHistory pastHistory = getPastHistory(doc, id);
                if (pastHistory == null) {
                    allocate(doc, doc.interpolate(party));
                }
                else {
                    allocate(doc, pastHistory.getAllocation().getUser().getName());
                }
            }
            else {
                allocate(doc, doc.interpolate(party));
            }
        }

        super.start(doc);

        // One outgoing link straight to an EndNode leaves nothing to wait for, so the workflow is
        // ended right after the base start.
        if (getOutgoing().size() == 1 && getOutgoing().get(0).getNode() instanceof EndNode) {
            log.debug("Ending {} as the only outgoing node is an endpoint", this);
            doc.workflow().end();
        }
    }

    /**
     * Clears every current party, then adds to with this node's distribution method and
     * interpolated instruction; the first resulting allocation is recorded in history.
     */
    private void allocate(DocumentModel doc, String to) {
        doc.parties().remove(doc.parties().getAll());
        AllocationOptions options = new AllocationOptions().distribution(distributionMethod).instruction(doc.interpolate(instruction));
        doc.parties().add(to, options);
        // An empty allocation list after add is reported as an unknown party, and no history is
        // created.
        if (options.getAllocations().isEmpty()) {
            throw new ValidationException("Unknown party: " + to);
        }
        log.debug("Allocated {} to {}", doc, to);
        createHistory(doc, options.getAllocations().get(0));
    }

    @Override
    public void end(DocumentModel doc, Map<String, String> data) {
        super.end(doc, data);
        endHistory(doc, id);
    }

    @Override
    public String toString() {
        return "PartyNode[" + getId().substring(0, 8) + "," + party + "]";
    }
}
