/*
 * Groups several EventDef annotations on one class, one for each event it sends.
 */
package com.dorsatec.kernel.messaging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventDefs {

    EventDef[] value();
}
