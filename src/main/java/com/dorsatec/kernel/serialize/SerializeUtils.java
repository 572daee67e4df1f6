/*
 * Converts objects to and from JSON through one shared gson instance, and copies values between a
 * map and an object's fields. serialize and deserialize use that instance, which has the DATES
 * factory and the @Exclude skip rule. load finds each key's field through field and
 * isSerializable, and converts a value of the wrong type by writing it to a gson JSON tree and
 * reading it back. getFields walks the class chain with the same isSerializable rule.
 * registerConverters only changes the global commons-beanutils registry, so it must run before any
 * conversion that relies on those converters.
 */
package com.dorsatec.kernel.serialize;

import com.dorsatec.data.party.User;
import com.dorsatec.kernel.marshal.Exclude;
import com.dorsatec.party.UserConverter;
import com.dorsatec.utils.TimePeriod;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.converters.AbstractConverter;
import org.apache.commons.lang.ClassUtils;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON through gson for stored state and client data: the serializable fields of a class (not
 * static, transient or @Exclude), dates as epoch milliseconds, untyped numbers as Long or Double.
 */
public class SerializeUtils {

    private static final Logger log = LoggerFactory.getLogger(SerializeUtils.class);

    private static final TypeAdapterFactory DATES = new TypeAdapterFactory() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> token) {
            Class<? super T> type = token.getRawType();
            // The factory serves Date and every subclass of it; returning null for any other type
            // leaves that type to gson's own adapters.
            if (!Date.class.isAssignableFrom(type)) return null;
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    if (value == null) out.nullValue();
                    else out.value(((Date) value).getTime());
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    // A JSON null is consumed so the reader moves past the token, and the field
                    // gets null.
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    // The number is passed to the type's own long constructor, so a java.util.Date
                    // and a java.sql.Timestamp each come back as their own class; a subclass
                    // without such a constructor gives an IOException.
                    long time = in.nextLong();
                    try {
                        return (T) type.getConstructor(long.class).newInstance(time);
                    } catch (ReflectiveOperationException e) {
                        throw new IOException("Cannot make a " + type.getName(), e);
                    }
                }
            };
        }
    };

    /**
     * Numbers read into Object or Map slots become Long when integral and Double otherwise, e.g. 3
     * gives 3L and 3.5 gives 3.5, instead of a Double for every number.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapterFactory(DATES)
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    // Only @Exclude is checked here, because gson already skips static and
                    // transient fields by default.
                    return f.getAnnotation(Exclude.class) != null;
                }

                @Override
                public boolean shouldSkipClass(Class<?> c) {
                    // No class is skipped as a whole.
                    return false;
                }
            })
            .create();

    /**
     * Registers the project's converters for commons-beanutils, e.g. a user name or id to a User.
     */
    public static void registerConverters() {
        ConvertUtils.register(new UserConverter(), User.class);
        ConvertUtils.register(new AbstractConverter() {
            @Override
            protected Object convertToType(Class type, Object value) {
                // Any value is turned into its text, which is handed to the TimePeriod
                // constructor.
                return new TimePeriod(value.toString());
            }

            @Override
            protected Class getDefaultType() {
                return TimePeriod.class;
            }
        }, TimePeriod.class);
    }

    public static String serialize(Object value) {
        return gson.toJson(value);
    }

    public static <T> T deserialize(Class<T> type, String json) {
        // For a null or empty json string gson returns null rather than throwing.
        return gson.fromJson(json, type);
    }

    /**
     * Sets the serializable fields of target named by the keys, converting each value to the field's
     * type; other keys are ignored.
     */
    public static <T> T load(T target, Map values) {
        for (Object key : values.keySet()) {
            // field also returns null for a field that is static, transient, synthetic or
            // @Exclude, so such keys are skipped just like unknown ones.
            Field f = field(target.getClass(), String.valueOf(key));
            if (f == null) {
                log.debug("{} has no field {}", target.getClass().getSimpleName(), key);
                continue;
            }
            Object value = values.get(key);
            // A value that already has the field's type, boxed for primitives, is set as it is.
            // Any other value goes through a JSON tree and is read back as the field's generic
            // type, e.g. the Long 5 from a parsed map becomes the Integer 5 for an int field. A
            // value that cannot be converted makes gson throw.
            if (value != null && !ClassUtils.primitiveToWrapper(f.getType()).isInstance(value)) {
                value = gson.fromJson(gson.toJsonTree(value), f.getGenericType());
            }
            // A null cannot be stored in a primitive field, so that field keeps its current value.
            if (value == null && f.getType().isPrimitive()) continue;
            try {
                f.setAccessible(true);
                f.set(target, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return target;
    }

    /**
     * The non-null serializable fields of a bean by name; enums by their name.
     */
    public static Map<String, Object> getFields(Object bean) {
        // A Hibernate proxy is replaced by the real entity, so its own field values are read
        // rather than the proxy's.
        bean = Hibernate.unproxy(bean);
        Map<String, Object> map = new LinkedHashMap<>();
        for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Subclasses are visited first, so when a superclass declares a field with the
                // same name, the subclass's value is the one kept.
                if (!isSerializable(f) || map.containsKey(f.getName())) continue;
                try {
                    f.setAccessible(true);
                    Object value = f.get(bean);
                    // Null fields are left out and an enum is stored by name(), e.g. RED becomes
                    // "RED"; every other value is put in the map as it is.
                    if (value != null) map.put(f.getName(), value instanceof Enum ? ((Enum) value).name() : value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return map;
    }

    public static boolean isSerializable(Field f) {
        int mod = f.getModifiers();
        // These are the same skip rules as gson's, plus synthetic fields such as the
        // outer-instance reference of an inner class.
        return !Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !f.isSynthetic() && !f.isAnnotationPresent(Exclude.class);
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // The first class up the chain that declares the name decides the result: if its
                // field is not serializable the result is null, and a superclass field with the
                // same name is never looked at.
                return isSerializable(f) ? f : null;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }
}
