/*
 * Turns an object graph into a JSON string by recursing through toJson, which builds Gson trees.
 * The inEntity flag is true only for values reached through an entity's fields, including
 * collections or maps inside them, and that is where non-inline mode swaps entities for their ids.
 * The path set holds the objects being expanded right now. A cycle therefore ends as null, while
 * an object shared by siblings is still written each time.
 */
package com.dorsatec.kernel.marshall;

import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.marshal.Inline;
import com.dorsatec.kernel.marshal.MarshallContext;
import com.dorsatec.kernel.serialize.SerializeUtils;
import com.dorsatec.utils.Identifiable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;

/**
 * Writes values as JSON for the web: beans by their fields (not static, transient, @Exclude or
 * injected @In), dates as epoch milliseconds, enums by name. Lazy Hibernate data not loaded yet is
 * left out (an entity proxy gives its id), and an object met again inside itself is written as
 * null. Out of inline mode, entities held by an entity's fields are written as their ids.
 */
public class MarshallFactory {

    /**
     * HTML escaping is off, so characters such as < > & and = stay literal in strings.
     */
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    public static String marshall(Object value, MarshallContext ctx) {
        // The set compares by identity rather than equals, so distinct entities that compare equal
        // are each written.
        Set<Object> path = Collections.newSetFromMap(new IdentityHashMap<>());
        return gson.toJson(toJson(value, ctx.isInline(), false, path));
    }

    private static JsonElement toJson(Object value, boolean inline, boolean inEntity, Set<Object> path) {
        if (value instanceof HibernateProxy) {
            LazyInitializer lazy = ((HibernateProxy) value).getHibernateLazyInitializer();
            // An unloaded proxy is written as its identifier without touching the database.
            if (lazy.isUninitialized()) return toJson(lazy.getIdentifier(), inline, false, path);
            value = lazy.getImplementation();
        }
        // isInitialized is false for an unloaded lazy collection, which then gives null, and the
        // field holding it is dropped.
        if (value == null || !Hibernate.isInitialized(value)) return JsonNull.INSTANCE;
        if (value instanceof JsonElement) return (JsonElement) value;
        if (value instanceof Number) return new JsonPrimitive((Number) value);
        if (value instanceof Boolean) return new JsonPrimitive((Boolean) value);
        if (value instanceof Enum) return new JsonPrimitive(((Enum) value).name());
        if (value instanceof Date) return new JsonPrimitive(((Date) value).getTime());
        if (value instanceof Class) return new JsonPrimitive(((Class) value).getName());
        if (value instanceof CharSequence || value instanceof Character) return new JsonPrimitive(value.toString());
        // The top-level value is never swapped. For example, marshalling an Order with inline
        // false keeps the Order's own fields but writes its customer field as the customer's id.
        if (inEntity && !inline && value instanceof Identifiable) return toJson(((Identifiable) value).getId(), inline, false, path);
        // The value is already on the current path, which means a cycle, so it is written as null.
        if (!path.add(value)) return JsonNull.INSTANCE;
        try {
            if (value instanceof Map) {
                JsonObject obj = new JsonObject();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    obj.add(String.valueOf(e.getKey()), toJson(e.getValue(), inline, inEntity, path));
                }
                return obj;
            }
            if (value instanceof Iterable || value.getClass().isArray()) {
                JsonArray arr = new JsonArray();
                if (value instanceof Iterable) {
                    for (Object item : (Iterable<?>) value) arr.add(toJson(item, inline, inEntity, path));
                } else {
                    for (int i = 0; i < Array.getLength(value); i++) arr.add(toJson(Array.get(value, i), inline, inEntity, path));
                }
                return arr;
            }
            String type = value.getClass().getName();
            // Platform types not handled above, such as UUID, are written as their toString text.
            if (type.startsWith("java.") || type.startsWith("javax.") || type.startsWith("sun.") || type.startsWith("jdk.")) {
                return new JsonPrimitive(value.toString());
            }
            JsonObject obj = new JsonObject();
            boolean entity = value instanceof Identifiable;
            for (Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    // obj.has skips a superclass field hidden by a subclass field of the same
                    // name, because subclasses are walked first.
                    if (!SerializeUtils.isSerializable(f) || f.isAnnotationPresent(In.class) || obj.has(f.getName())) continue;
                    f.setAccessible(true);
                    Inline own = f.getAnnotation(Inline.class);
                    // A field's own @Inline overrides the inherited mode for everything below it.
                    JsonElement json = toJson(f.get(value), own == null ? inline : own.value(), entity, path);
                    if (!json.isJsonNull()) obj.add(f.getName(), json);
                }
            }
            return obj;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            // The value is removed on the way out, so that siblings may reach the same object
            // again.
            path.remove(value);
        }
    }
}
