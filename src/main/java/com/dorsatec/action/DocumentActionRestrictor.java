package com.dorsatec.action;

import com.dorsatec.DocumentModel;
import com.dorsatec.data.party.User;

/**
 * A veto on top of the @Action rules, decided per document.
 */
public interface DocumentActionRestrictor {
	boolean canExecute(DocumentModel doc, User user);
}
