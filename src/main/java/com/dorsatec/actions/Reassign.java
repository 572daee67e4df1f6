/*
 * Admin action that reassigns the injected document to the given parties, with an instruction,
 * through the document's workflow.
 */
package com.dorsatec.actions;

import com.dorsatec.DocumentModel;
import com.dorsatec.action.Action;
import com.dorsatec.action.ActionLevel;
import com.dorsatec.action.ActionResponseInterface;
import com.dorsatec.action.DocumentActionRestrictor;
import com.dorsatec.action.Param;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Permission;
import com.dorsatec.kernel.di.In;

@Action(name = "reassign", label = "Reassign", menu = "Actions", permission = Permission.WORKFLOW_ADMIN, level = ActionLevel.ADMIN)
public class Reassign implements ActionResponseInterface<Boolean>, DocumentActionRestrictor {
	@In
	private com.dorsatec.DocumentModel doc;
	@Param
	private String parties;
	@Param
	private String instruction;
	
	@Override
	public Boolean execute() {
		doc.workflow().reassignDocToParties(parties, instruction);
		return true;
	}

	/**
	 * Checks the document passed in, not the injected field, and never consults the user argument.
	 * The document must be in a workflow and must grant WORKFLOW_ADMIN.
	 */
	@Override
	public boolean canExecute(DocumentModel doc, User user) {
		return doc.workflow().inWorkflow() && doc.security().has(Permission.WORKFLOW_ADMIN);
	}
}
