package com.dorsatec.kernel.web;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A javax.servlet.Filter the web server runs: on every request, or with a value only on the
 * requests served by JAX-RS resources (classes or methods) that carry that annotation. It is used
 * when its role is enabled (startup.roles).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WebFilter {

	Class<? extends Annotation> value() default Annotation.class;

	String role() default "";
}
