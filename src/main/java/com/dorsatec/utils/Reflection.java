package com.dorsatec.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reflection helpers; failures are thrown unchecked, with the cause of a failed constructor or method itself.
 */
public class Reflection {

    private static final Logger log = LoggerFactory.getLogger(Reflection.class);

    public static <T> T create(Class<T> clazz) {
        return create(clazz, new Object[0]);
    }

    /**
     * A new instance from the first constructor that takes these arguments.
     */
    public static <T> T create(Class<T> clazz, Object... args) {
        for (Constructor<?> c : clazz.getDeclaredConstructors()) {
            if (accepts(c.getParameterTypes(), args)) {
                try {
                    c.setAccessible(true);
                    return clazz.cast(c.newInstance(args));
                } catch (InvocationTargetException e) {
                    throw Utils.wrapIfNecessary(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Cannot create " + clazz.getName(), e);
                }
            }
        }
        throw new IllegalArgumentException("No constructor of " + clazz.getName() + " takes " + Arrays.toString(args));
    }

    /**
     * A new instance of the named class, which must be a type.
     */
    public static <T> T create(Class<T> type, String className) {
        Class<?> clazz;
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            clazz = Class.forName(className, true, loader != null ? loader : type.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Unknown class: " + className, e);
        }
        if (!type.isAssignableFrom(clazz)) {
            throw new IllegalArgumentException(className + " is not a " + type.getName());
        }
        return type.cast(create(clazz));
    }

    private static boolean accepts(Class<?>[] params, Object[] args) {
        if (params.length != args.length) return false;
        for (int i = 0; i < params.length; i++) {
            if (args[i] == null ? params[i].isPrimitive() : !ClassUtils.isAssignable(args[i].getClass(), params[i], true)) return false;
        }
        return true;
    }

    /**
     * The constructor taking exactly these parameter types, or null.
     */
    public static <T> Constructor<T> getConstructor(Class<T> clazz, Class<?>... types) {
        try {
            return clazz.getDeclaredConstructor(types);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * The fields of the class and its superclasses, the class's own first (a field a subclass hides is left out).
     */
    public static List<Field> getFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!f.isSynthetic() && names.add(f.getName())) fields.add(f);
            }
        }
        return fields;
    }

    public static List<Field> getFields(Class<?> clazz, Class<? extends Annotation> annotation) {
        List<Field> fields = new ArrayList<>();
        for (Field f : getFields(clazz)) {
            if (f.isAnnotationPresent(annotation)) fields.add(f);
        }
        return fields;
    }

    /**
     * The named field of the class or a superclass, made accessible; null when missing unless mustExist.
     */
    public static Field getField(Class<?> clazz, String name, boolean mustExist) {
        for (Field f : getFields(clazz)) {
            if (f.getName().equals(name)) {
                f.setAccessible(true);
                return f;
            }
        }
        if (mustExist) throw new IllegalArgumentException("No field " + name + " in " + clazz.getName());
        return null;
    }

    /**
     * The methods of the class and its superclasses, without bridges and without those a subclass overrides.
     */
    public static List<Method> getMethods(Class<?> clazz) {
        List<Method> methods = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.isBridge() && !m.isSynthetic() && seen.add(m.getName() + Arrays.toString(m.getParameterTypes()))) methods.add(m);
            }
        }
        return methods;
    }

    /**
     * A method of that name, public ones first; null when there is none.
     */
    public static Method getMethod(Class<?> clazz, String name) {
        for (Method m : clazz.getMethods()) {
            if (m.getName().equals(name)) return m;
        }
        for (Method m : getMethods(clazz)) {
            if (m.getName().equals(name)) return m;
        }
        return null;
    }

    /**
     * The public getter (getX, or isX for a boolean) of the field, or null.
     */
    public static Method getAccessor(Field field) {
        String name = StringUtils.capitalize(field.getName());
        for (Method m : field.getDeclaringClass().getMethods()) {
            if (m.getParameterTypes().length == 0 && !Modifier.isStatic(m.getModifiers())
                    && (m.getName().equals("get" + name) || (m.getName().equals("is" + name) && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)))) {
                return m;
            }
        }
        return null;
    }

    public static Method getSetter(Field field) {
        return getSetter(field.getDeclaringClass(), field.getName());
    }

    /**
     * The public one-argument setter of the property, the one taking its getter's type when there are several; or
     * null.
     */
    public static Method getSetter(Class<?> clazz, String name) {
        String cap = StringUtils.capitalize(name);
        Method getter = getMethod(clazz, "get" + cap);
        if (getter == null) getter = getMethod(clazz, "is" + cap);
        Method found = null;
        for (Method m : clazz.getMethods()) {
            if (m.getName().equals("set" + cap) && m.getParameterTypes().length == 1 && !Modifier.isStatic(m.getModifiers())) {
                if (getter != null && m.getParameterTypes()[0] == getter.getReturnType()) return m;
                if (found == null) found = m;
            }
        }
        return found;
    }

    /**
     * Whether the field is a readable instance property: not static, and public or with a public getter.
     */
    public static boolean isPublic(Field field) {
        return !Modifier.isStatic(field.getModifiers()) && (Modifier.isPublic(field.getModifiers()) || getAccessor(field) != null);
    }

    public static <A extends Annotation> A getAnnotation(Class<A> type, Annotation[] annotations) {
        for (Annotation a : annotations) {
            if (type.isInstance(a)) return type.cast(a);
        }
        return null;
    }

    /**
     * Every superclass and interface of the class, transitively (the class itself and Object left out).
     */
    public static List<Class<?>> getAllDeepSuper(Class<?> clazz) {
        Set<Class<?>> all = new LinkedHashSet<>();
        addSupers(clazz, all);
        all.remove(Object.class);
        return new ArrayList<>(all);
    }

    private static void addSupers(Class<?> clazz, Set<Class<?>> all) {
        List<Class<?>> direct = new ArrayList<>(Arrays.asList(clazz.getInterfaces()));
        if (clazz.getSuperclass() != null) direct.add(0, clazz.getSuperclass());
        for (Class<?> c : direct) {
            if (all.add(c)) addSupers(c, all);
        }
    }

    public static Object invoke(Method method, Object target, Object... args) {
        try {
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw Utils.wrapIfNecessary(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Calls each method of the target that carries the annotation and takes no arguments.
     */
    public static void invokeMethod(Object target, Class<? extends Annotation> annotation) {
        for (Method m : getMethods(target.getClass())) {
            if (m.isAnnotationPresent(annotation) && m.getParameterTypes().length == 0) invoke(m, target);
        }
    }

    /**
     * Sets the bean's properties from text values, by setter or else by field, converted to their types. Names the
     * bean does not have are skipped.
     */
    public static void load(Object bean, Map<String, String> values) {
        for (Map.Entry<String, String> e : values.entrySet()) {
            Method setter = getSetter(bean.getClass(), e.getKey());
            if (setter != null) {
                invoke(setter, bean, ConvertUtils.convert(e.getValue(), setter.getParameterTypes()[0]));
                continue;
            }
            Field field = getField(bean.getClass(), e.getKey(), false);
            if (field == null || Modifier.isStatic(field.getModifiers())) {
                log.debug("No property {} on {}", e.getKey(), bean.getClass().getName());
                continue;
            }
            try {
                field.set(bean, ConvertUtils.convert(e.getValue(), field.getType()));
            } catch (IllegalAccessException ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}
