package com.dorsatec.action;

import com.dorsatec.DocumentModel;
import com.dorsatec.Session;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;

/**
 * What an action is checked against: the current user and session (taken from the kernel) and the document, if any.
 */
public class ActionContext {
	public DocumentModel doc;
	public User user = Kernel.safeGet(User.class);
	public Session session = Kernel.safeGet(Session.class);
}
