/*
 * Declares a snakeyaml property that carries a name, a raw class and a generic type through
 * GenericProperty's constructor.
 */
package com.dorsatec.exporters.yml;

import java.lang.reflect.Type;

import org.yaml.snakeyaml.introspector.GenericProperty;

public class EntityProperty<T> extends GenericProperty {

    private Class entity;

    public EntityProperty(String name, Class<?> aClass, Type aType) {
        super(name, aClass, aType);
    }

    @Override
    public void set(Object object, Object value) throws Exception {

    }

    @Override
    public Object get(Object object) {
        return null;
    }
}
