package com.dorsatec.action;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field filled from the action's request parameter of the same name; with a prefix, the field gets a map of every
 * parameter starting with it, the prefix stripped.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Param {
	String prefix() default "";
}
