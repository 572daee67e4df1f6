/*
 * Admin batch action that runs a required, non-empty query in the background and reassigns each
 * matched document to one set of parties and instruction.
 */
package com.dorsatec.actions.bulk;

import com.dorsatec.Session;
import com.dorsatec.action.Action;
import com.dorsatec.action.ActionInterface;
import com.dorsatec.action.ActionLevel;
import com.dorsatec.action.Param;
import com.dorsatec.data.security.Permission;
import com.dorsatec.kernel.di.In;
import com.dorsatec.resolvers.PartyResolver;

import org.hibernate.validator.constraints.NotEmpty;

@Action(name="bulk_reassign", label="Bulk/Reassign", menu="Tools", permission={Permission.WORKFLOW_ADMIN, Permission.BULK_ADMIN}, level=ActionLevel.ADMIN, documentBased=false, batchSupported=true)
public class BulkReassign implements ActionInterface {
	@Param
	@NotEmpty
	private String query;
	@In
	private Session session;
	@Param
	private String parties;
	@In
	private PartyResolver partyResolver;
	@Param
	private String instruction;
	
	@Override
	public void execute() {
		// The lambda runs once per document the query finds, so every match receives the same
		// parties and instruction.
		session.processInBackground(query, doc -> {
			doc.workflow().reassignDocToParties(parties, instruction);
		});
	}
}
