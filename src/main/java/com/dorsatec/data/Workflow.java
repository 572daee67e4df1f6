/*
 * Maps a workflow as a Party with its own generated id and a name that must be unique, marked
 * @Audit and guarded by @Requires(Permission.WORKFLOW_ADMIN).
 */
package com.dorsatec.data;

import com.dorsatec.data.party.Party;
import com.dorsatec.data.security.Permission;
import com.dorsatec.data.security.Requires;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import java.io.Serializable;

/**
 * A workflow definition, kept as System/workflow/&lt;name&gt;.xml; documents can be allocated to it.
 */
@Entity
@Table(name = "workflow")
@Audit
@Requires(Permission.WORKFLOW_ADMIN)
public class Workflow extends Party {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer workflowId;

    @Column(unique = true)
    private String name;

    @Override
    public Serializable getId() {
        // Before insert workflowId is null, so getId reports 0 in its place; an unsaved Workflow
        // therefore has id 0.
        return workflowId == null ? 0 : workflowId;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
