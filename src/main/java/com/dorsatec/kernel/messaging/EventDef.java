package com.dorsatec.kernel.messaging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents an event a class sends and the headers it carries.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventDef {

    String value();

    String[] properties() default {};

    String description() default "";

    /**
     * False keeps the event on this node.
     */
    boolean replicate() default true;
}
