package com.dorsatec.kernel.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The database session of a request to this resource stays open until the reply is written (lazy
 * data can be read while marshalling); other resources commit when their method returns.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface OpenSessionInView {
}
