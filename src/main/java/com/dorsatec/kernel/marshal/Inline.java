package com.dorsatec.kernel.marshal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Whether entities referenced by the fields of an entity are written out in full (true) or as
 * their id (false) in JSON. On a resource method it sets the default for its result; on a field it
 * holds for that field's value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Inline {

    boolean value() default true;
}
