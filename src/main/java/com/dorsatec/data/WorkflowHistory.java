/*
 * Maps one row of workflow_history: which document, held as a plain numeric id, sat at which
 * workflow node, from startDate to endDate, and under which allocation. The database assigns the
 * row id on insert. The class only holds values; it neither opens nor closes a row itself, so
 * whoever writes the dates decides when a step ends.
 */
package com.dorsatec.data;

import com.dorsatec.data.document.DocumentAllocation;
import com.dorsatec.utils.Identifiable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import java.io.Serializable;
import java.util.Date;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * The time a document spent in a workflow step; open while endDate is null.
 */
@Entity
@Table(name = "workflow_history")
public class WorkflowHistory implements Identifiable, Serializable {

    /**
     * Long rather than long, so getId returns null for a row that has not been inserted yet
     * instead of 0.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long workflowHistoryId;

    /**
     * A plain column with no relation mapped to Document, so loading a history row never loads the
     * document.
     */
    private long docId;

    private String workflowNodeId;

    /**
     * Both dates are stored with the time of day, not the date alone.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date startDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date endDate;

    /** A deleted document's allocations go with it; its history stays and reads with no allocation. */
    @ManyToOne
    @JoinColumn(name = "allocationId")
    @NotFound(action = NotFoundAction.IGNORE)
    private DocumentAllocation allocation;

    @Override
    public Serializable getId() {
        return workflowHistoryId;
    }

    public long getDocId() {
        return docId;
    }

    public void setDocId(long docId) {
        this.docId = docId;
    }

    public String getWorkflowNodeId() {
        return workflowNodeId;
    }

    public void setWorkflowNodeId(String workflowNodeId) {
        this.workflowNodeId = workflowNodeId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public DocumentAllocation getAllocation() {
        return allocation;
    }

    public void setAllocation(DocumentAllocation allocation) {
        this.allocation = allocation;
    }
}
