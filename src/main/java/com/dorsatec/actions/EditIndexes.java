/*
 * Action, needing the metadata-write permission, that hands all indexes.-prefixed parameters to
 * the injected document's metadata as one map.
 */
package com.dorsatec.actions;

import com.dorsatec.DocumentModel;
import com.dorsatec.action.Action;
import com.dorsatec.action.ActionInterface;
import com.dorsatec.action.Param;
import com.dorsatec.data.security.Permission;
import com.dorsatec.kernel.di.In;

import java.util.Map;

@Action(name = "edit_indexes", label = "Edit Indexes", menu = "Actions", permission = Permission.WRITE_METADATA)
public class EditIndexes implements ActionInterface {
	@In
	private DocumentModel doc;
	/**
	 * Parameters prefixed indexes. are collected into this map.
	 */
	@Param(prefix = "indexes.")
	private Map<String, String> indexes;

	@Override
	public void execute() {
		// The document is saved by /action/execute once the action has run.
		doc.metadata().set(indexes);
	}
}
