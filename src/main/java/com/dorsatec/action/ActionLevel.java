package com.dorsatec.action;

/**
 * How an action is audited: the lower-cased name is the key of the setting action.log.&lt;level&gt;.
 */
public enum ActionLevel {
	READ, UPDATE, ADMIN
}
