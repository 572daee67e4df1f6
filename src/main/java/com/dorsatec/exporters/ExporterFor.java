package com.dorsatec.exporters;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Read at runtime (RUNTIME retention) to map an entity class to its factory.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
/**
 * Exposes an entity class for a custom exporter.
 */
public @interface ExporterFor {
    /**
     * The entity class the annotated factory exports.
     */
    Class value();
}
