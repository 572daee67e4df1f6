package com.dorsatec.rule;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Registers a Rule class with RuleManager under its name. events are the default events of an
 * application that names none; async=false always runs the rule in the sender's thread; multi=false
 * runs only the first matching application of the rule per event.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RuleDefinition {

    String name();

    String[] events() default {};

    boolean async() default true;

    boolean multi() default true;
}
