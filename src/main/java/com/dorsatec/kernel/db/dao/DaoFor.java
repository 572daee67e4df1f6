package com.dorsatec.kernel.db.dao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the DAO of an entity; the DaoManager creates it with the constructor (DaoManager, Class).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DaoFor {

	Class<?> value();
}
