package com.dorsatec.utils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and fills beans by property name.
 */
public class BeanUtils {

	private static final Logger log = LoggerFactory.getLogger(BeanUtils.class);

	/** The values of the bean's instance fields (its class and super classes) by field name. */
	public static Map getFields(Object bean) {
		Map<String, Object> map = new HashMap<>();
		for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || map.containsKey(f.getName())) continue;
				try {
					f.setAccessible(true);
					map.put(f.getName(), f.get(bean));
				} catch (Exception e) {
					log.trace("Cannot read {}: {}", f, e.toString());
				}
			}
		}
		return map;
	}

	/** The readable properties of the bean (from its getters) in a mutable map; unreadable ones are left out. */
	public static Map getObjectMap(Object bean) {
		Map<String, Object> map = new HashMap<>();
		if (bean == null) return map;
		for (PropertyDescriptor pd : PropertyUtils.getPropertyDescriptors(bean)) {
			if (pd.getReadMethod() == null || "class".equals(pd.getName())) continue;
			try {
				map.put(pd.getName(), pd.getReadMethod().invoke(bean));
			} catch (Exception e) {
				log.trace("Cannot read {}: {}", pd.getName(), e.toString());
			}
		}
		return map;
	}

	/**
	 * Sets each entry on the bean's property (setter) or field of that name, converting strings to the property type.
	 * Names the bean does not have are skipped.
	 */
	public static <T> T load(T bean, Map values) {
		((Map<?, ?>) values).forEach((k, v) -> set(bean, String.valueOf(k), v));
		return bean;
	}

	/** load with the entries whose key starts with prefix, the prefix stripped. */
	public static <T> T load(T bean, String prefix, Map values) {
		Map<String, Object> map = new LinkedHashMap<>();
		((Map<?, ?>) values).forEach((k, v) -> {
			if (k != null && k.toString().startsWith(prefix)) map.put(k.toString().substring(prefix.length()), v);
		});
		return load(bean, map);
	}

	private static void set(Object bean, String name, Object value) {
		try {
			if (PropertyUtils.isWriteable(bean, name)) {
				PropertyDescriptor pd = PropertyUtils.getPropertyDescriptor(bean, name);
				pd.getWriteMethod().invoke(bean, convert(value, pd.getPropertyType()));
				return;
			}
			for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
				try {
					Field f = c.getDeclaredField(name);
					if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) break;
					f.setAccessible(true);
					f.set(bean, convert(value, f.getType()));
					return;
				} catch (NoSuchFieldException e) {
					// look in the super class
				}
			}
			log.trace("{} has no property {}", bean.getClass().getSimpleName(), name);
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot set " + name + " = " + value + " on " + bean.getClass().getSimpleName(), e);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(Object value, Class<?> type) {
		if (value == null) return type.isPrimitive() ? ConvertUtils.convert((String) null, type) : null;
		if (type.isInstance(value)) return value;
		if (type.isEnum()) return Enum.valueOf((Class) type, value.toString().trim());
		return ConvertUtils.convert(value.toString(), type);
	}
}
