package com.dorsatec.action;

import com.dorsatec.data.party.User;

/**
 * A veto on top of the @Action rules, decided by the user alone.
 */
public interface ActionRestrictor {
	boolean canExecute(User user);
}
