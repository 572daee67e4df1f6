package com.dorsatec.action;

/**
 * An action that returns nothing.
 */
public interface ActionInterface {
	void execute();
}
