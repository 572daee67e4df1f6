/*
 * Wraps one reflective field so callers can read it and assign values converted to the field's
 * type. set passes each value through convert, which returns null for no value, keeps values
 * already of the type, and turns text into enum constants by name, dates through DateUtils,
 * strings, integers by parsing, and anything else through ConvertUtils. safeSet wraps set: it
 * skips empty values for primitive fields and logs failures instead of throwing.
 */
package com.dorsatec.utils.reflection;

import com.dorsatec.utils.DateUtils;

import java.lang.reflect.Field;
import java.util.Date;

import org.apache.commons.beanutils.ConvertUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A field set with its value converted to the field's type (text to numbers, booleans, enums and dates).
 */
public class FieldWrapper {

    private static final Logger log = LoggerFactory.getLogger(FieldWrapper.class);

    final Field field;

    FieldWrapper(Field field) {
        this.field = field;
        // Making the field accessible once here lets every later get and set reach private fields.
        field.setAccessible(true);
    }

    public String getName() {
        return field.getName();
    }

    public Class getType() {
        return field.getType();
    }

    public Object get(Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public void set(Object target, Object value) {
        try {
            field.set(target, convert(value));
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * As set, but a value that does not fit is logged and the field left as it was; no value leaves a primitive
     * field as it was.
     */
    public void safeSet(Object target, Object value) {
        // A primitive field cannot hold null, so null or "" returns here and keeps the current
        // value instead of reaching the exception in convert.
        if (field.getType().isPrimitive() && (value == null || "".equals(value))) return;
        try {
            set(target, value);
        } catch (Exception e) {
            log.warn("Cannot set {}.{} to '{}': {}", field.getDeclaringClass().getSimpleName(), field.getName(), value, e.toString());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object convert(Object value) {
        Class<?> type = field.getType();
        // An empty string counts as no value for every type but String, so "" gives null on an
        // Integer field but stays "" on a String field.
        if (value == null || (value instanceof String && ((String) value).isEmpty() && type != String.class)) {
            if (type.isPrimitive()) throw new IllegalArgumentException("No value for a " + type);
            return null;
        }
        // A primitive field takes its wrapper unchanged, e.g. an Integer for an int field, which
        // Field.set unboxes.
        if (type.isInstance(value) || (type.isPrimitive() && ConvertUtils.primitiveToWrapper(type).isInstance(value))) return value;
        if (type.isEnum()) return Enum.valueOf((Class<Enum>) type, value.toString());
        if (Date.class.isAssignableFrom(type)) return DateUtils.getDate(value.toString());
        if (type == String.class) return value.toString();
        // Integer types are parsed from the trimmed text, so " 42 " gives 42 and "4.2" throws
        // NumberFormatException; other types go to ConvertUtils.
        Object converted = ConvertUtils.primitiveToWrapper(type) == Integer.class
                ? Integer.valueOf(value.toString().trim())
                : ConvertUtils.convert(value.toString(), type);
        // Primitives are checked against their wrapper because converted is held as an Object; a
        // result of any other type raises IllegalArgumentException.
        if (!(type.isPrimitive() ? ConvertUtils.primitiveToWrapper(type) : type).isInstance(converted)) {
            throw new IllegalArgumentException("Cannot convert to " + type.getName());
        }
        return converted;
    }
}
