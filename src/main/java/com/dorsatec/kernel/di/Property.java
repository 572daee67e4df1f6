package com.dorsatec.kernel.di;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The field gets the system property named by value, converted to the field's type; unset, it
 * keeps defaultValue or else its initializer. The other attributes describe it in the admin UI.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {

	String value();

	String label() default "";

	String section() default "";

	String defaultValue() default "";

	String type() default "";

	boolean secure() default false;
}
