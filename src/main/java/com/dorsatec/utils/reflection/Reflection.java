package com.dorsatec.utils.reflection;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Reflection through wrappers that convert the values they set.
 */
public class Reflection {

    public static <T> ClassWrapper<T> getClazz(Class<T> clazz) {
        return new ClassWrapper<>(clazz);
    }

    /**
     * The annotation on the class or the nearest superclass carrying it; null when none does.
     */
    public static <A extends Annotation> A getAnnotation(Class<A> annotation, Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            A a = c.getAnnotation(annotation);
            if (a != null) return a;
        }
        return null;
    }

    public static List<FieldWrapper> getFields(Class<?> clazz, Class<? extends Annotation> annotation) {
        List<FieldWrapper> fields = new ArrayList<>();
        for (Field f : com.dorsatec.utils.Reflection.getFields(clazz, annotation)) {
            fields.add(new FieldWrapper(f));
        }
        return fields;
    }
}
