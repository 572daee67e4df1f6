package com.dorsatec.kernel.db.dao;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.DefaultResolver;
import com.dorsatec.kernel.serialize.SerializeUtils;
import com.dorsatec.utils.DateUtils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.PropertyUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers of the generic DAO resource.
 */
public class DaoUtils {
	private static final Logger log = LoggerFactory.getLogger(DaoUtils.class);

	/**
	 * Sets the writable properties of the instance named in the map, each text value read as the property's type
	 * (entities and enums resolved through DbManager.resolve, a map from its JSON object text, a list of entities or enums
	 * from its comma-separated items); other keys are skipped.
	 */
	public static void setFields(Map<String, String> values, Class<?> type, Object instance) {
		DbManager db = Kernel.get(DbManager.class);
		for (PropertyDescriptor property : PropertyUtils.getPropertyDescriptors(type)) {
			if (!values.containsKey(property.getName()) || property.getWriteMethod() == null) {
				continue;
			}
			Class<?> propertyType = property.getPropertyType(), element = element(property);
			String text = values.get(property.getName());
			Object value;
			if (text == null || propertyType == String.class) {
				value = text;
			} else if (Map.class.isAssignableFrom(propertyType)) {
				value = SerializeUtils.deserialize(HashMap.class, text);
			} else if (List.class.isAssignableFrom(propertyType) && db.canResolve(element)) {
				value = Arrays.stream(text.split("\\s*,\\s*")).map(t -> db.resolve(element, t)).collect(Collectors.toList());
			} else if (Date.class.isAssignableFrom(propertyType)) {
				value = text.isEmpty() ? null : DateUtils.getDate(text);
			} else if (db.canResolve(propertyType)) {
				value = db.resolve(propertyType, text);
			} else {
				value = DefaultResolver.convert(text, propertyType);
			}
			if (value == null && propertyType.isPrimitive()) {
				log.debug("Skipping {}.{}: {}", type.getSimpleName(), property.getName(), text);
				continue;
			}
			try {
				property.getWriteMethod().invoke(instance, value);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException("Cannot set " + type.getSimpleName() + "." + property.getName(), e);
			}
		}
	}

	/** The element class of a List property (List<Permission>: Permission), Object when not given. */
	private static Class<?> element(PropertyDescriptor property) {
		java.lang.reflect.Type t = property.getWriteMethod().getGenericParameterTypes()[0];
		return t instanceof ParameterizedType && ((ParameterizedType) t).getActualTypeArguments()[0] instanceof Class
				? (Class<?>) ((ParameterizedType) t).getActualTypeArguments()[0] : Object.class;
	}
}
