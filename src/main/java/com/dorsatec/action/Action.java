package com.dorsatec.action;

import com.dorsatec.data.document.DocumentStatus;
import com.dorsatec.data.security.Permission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A menu action: its name, where it shows in the menus, and the preconditions web/ActionWrapper checks before it runs
 * (empty status and permission lists mean any).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Action {
	String name();

	String label();

	String menu();

	int menuOrder() default 0;

	/** may be offered for a selection of several documents */
	boolean batchAllowed() default false;

	/** runs once over the thread-bound DocumentList instead of once per document */
	boolean batchSupported() default false;

	DocumentStatus[] status() default {};

	Permission[] permission() default {};

	/** the document must be in the user's documents */
	boolean user() default false;

	boolean possibleUser() default false;

	/** the user must hold the document's check-out lock */
	boolean lockOwner() default false;

	boolean hasContent() default false;

	boolean documentBased() default true;

	boolean virtual() default false;

	ActionLevel level() default ActionLevel.UPDATE;
}
