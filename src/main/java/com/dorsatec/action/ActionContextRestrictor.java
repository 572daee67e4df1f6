package com.dorsatec.action;

/**
 * A veto on top of the @Action rules, decided from the whole context.
 */
public interface ActionContextRestrictor {
	boolean canExecute(ActionContext ctx);
}
