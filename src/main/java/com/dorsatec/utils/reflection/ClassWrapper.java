package com.dorsatec.utils.reflection;

import com.dorsatec.utils.Reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A class's instance fields (its own and its superclasses'), by name.
 */
public class ClassWrapper<T> {

    private final Map<String, FieldWrapper> fields = new LinkedHashMap<>();

    public ClassWrapper(Class<T> clazz) {
        for (Field f : Reflection.getFields(clazz)) {
            if (!Modifier.isStatic(f.getModifiers())) fields.putIfAbsent(f.getName(), new FieldWrapper(f));
        }
    }

    public FieldWrapper getField(String name) {
        FieldWrapper field = fields.get(name);
        if (field == null) throw new IllegalArgumentException("No field " + name);
        return field;
    }

    /**
     * The bean's values of the fields the filter accepts, by field name.
     */
    public Map<String, Object> toMap(Object bean, Predicate<Field> filter) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (FieldWrapper f : fields.values()) {
            if (filter.test(f.field)) map.put(f.getName(), f.get(bean));
        }
        return map;
    }
}
