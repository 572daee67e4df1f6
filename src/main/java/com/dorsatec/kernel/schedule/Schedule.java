package com.dorsatec.kernel.schedule;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runs the method on a schedule: a 5-field cron string ("min hour dom mon dow") or an interval in
 * seconds, either may come from ${property?default}; 0 disables it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Schedule {

	String value();
}
