package com.dorsatec.kernel.messaging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Subscribes a service method to the events named by the event specs (see MessageBus). The method
 * takes nothing, the message value (unwrap) or the Message itself.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Observer {

    String[] value();

    /**
     * False runs the method in the sender's thread, where an exception aborts the sender.
     */
    boolean async() default true;

    boolean unwrap() default true;

    /**
     * True keeps the messages in a queue stored in the database and retries them on failure.
     */
    boolean persistent() default false;
}
