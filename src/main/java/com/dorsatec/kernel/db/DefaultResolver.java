package com.dorsatec.kernel.db;

import com.dorsatec.kernel.Kernel;

import java.io.Serializable;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.ClassUtils;

/**
 * Resolves an entity by id, else by its "name" property; enums by constant name (any case) and simple types by
 * conversion of the key.
 */
public class DefaultResolver implements Resolver {

	private final Class<?> entityClass;

	public DefaultResolver(Class<?> entityClass) {
		this.entityClass = entityClass;
	}

	public Object resolve(Object key) {
		if (key == null || entityClass.isInstance(key)) {
			return key;
		}
		DbManagerImpl db = Kernel.get(DbManagerImpl.class);
		if (!db.isEntity(entityClass)) {
			return convert(key, entityClass);
		}
		Object found = key instanceof Serializable ? db.find(entityClass, (Serializable) key) : null;
		if (found == null && key instanceof String && db.hasProperty(entityClass, "name")) {
			found = db.firstResult(entityClass, "FROM " + entityClass.getName() + " e WHERE e.name = :name", "name", key);
		}
		return found;
	}

	/** The value as the given type, or null when it cannot be one (e.g. "abc" as an Integer). */
	public static Object convert(Object value, Class<?> type) {
		type = ClassUtils.primitiveToWrapper(type);
		if (value == null || type.isInstance(value)) {
			return value;
		}
		String str = value.toString().trim();
		if (type == String.class) {
			return value.toString();
		}
		if (type.isEnum()) {
			for (Object constant : type.getEnumConstants()) {
				if (((Enum<?>) constant).name().equalsIgnoreCase(str)) {
					return constant;
				}
			}
			return null;
		}
		if (type == Integer.class || type == Long.class || type == Short.class || type == Byte.class) {
			return str.matches("[-+]?\\d+") ? ConvertUtils.convert(str, type) : null;
		}
		if (Number.class.isAssignableFrom(type)) {
			return str.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?") ? ConvertUtils.convert(str, type) : null;
		}
		return ConvertUtils.lookup(type) != null ? ConvertUtils.convert(str, type) : null;
	}
}
