/*
 * Tells snakeyaml which properties to dump for each object: EntityWrapper types are described
 * through their public getters, and all other types through their fields. YamlDumper installs this
 * class as its property utility, so every bean it represents passes through getPropertiesMap. Each
 * inner extractor returns a map from property name to Property. Neither extractor reads the
 * bAccess argument.
 */
package com.dorsatec.exporters.yml;

import com.dorsatec.exporters.EntityWrapper;
import com.dorsatec.kernel.marshal.Exclude;
import com.dorsatec.utils.Pair;
import com.dorsatec.utils.Reflection;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.introspector.BeanAccess;
import org.yaml.snakeyaml.introspector.FieldProperty;
import org.yaml.snakeyaml.introspector.MethodProperty;
import org.yaml.snakeyaml.introspector.Property;
import org.yaml.snakeyaml.introspector.PropertyUtils;

public class DynamicPropertiesExtractor extends PropertyUtils {

    private static final Logger log = LoggerFactory.getLogger(DynamicPropertiesExtractor.class);

    private WrapperPropertiesExtractor wrapper = new WrapperPropertiesExtractor();
    private EntityPropertiesExtractor entity = new EntityPropertiesExtractor();

    @Override
    protected Map<String, Property> getPropertiesMap(Class<?> type, BeanAccess bAccess) throws IntrospectionException {
        // isAssignableFrom lets any wrapper implementation, such as UserWrapper, take the
        // getter-based path.
        if (EntityWrapper.class.isAssignableFrom(type)) {
            return wrapper.getPropertiesMap(type, bAccess);
        }
        return entity.getPropertiesMap(type, bAccess);
    }

    private class EntityPropertiesExtractor extends PropertyUtils {

        /**
         * Keeps fields without Exclude or Transient that pass Reflection.isPublic. Fields with the
         * public modifier are read directly; the others need an accessor, and a missing setter
         * gives a read-only descriptor, which EntityExportServiceImpl's dumper options allow to be
         * written.
         */
        protected Map<String, Property> getPropertiesMap(Class<?> clazz, BeanAccess bAccess) throws IntrospectionException {
            return Reflection.getFields(clazz)
                    .stream()
                    .filter(f -> !f.isAnnotationPresent(Exclude.class) && !f.isAnnotationPresent(Transient.class) && Reflection.isPublic(f))
                    .map(f -> {
                            if (Modifier.isPublic(f.getModifiers())) {
                                return Pair.of(f.getName(), new FieldProperty(f));
                            }
                            Method accessor = Reflection.getAccessor(f);
                            if (accessor == null) {
                                // Fields without an accessor, or whose descriptor cannot be built,
                                // are dropped silently, unlike the wrapper path, which logs them.
                                return null;
                            }
                            Method mutator = Reflection.getSetter(f);
                            try {
                                PropertyDescriptor property = new PropertyDescriptor(f.getName(), accessor, mutator);
                                return Pair.of(f.getName(), new MethodProperty(property));
                            } catch (Exception e) {
                                return null;
                            }
                        }
                    ).filter(Objects::nonNull)
                    .collect(Collectors.toMap(Pair::getKey, Pair::getValue));
        }
    }

    private class WrapperPropertiesExtractor extends PropertyUtils {

        /**
         * Keeps public get/is methods except getClass and getTag, and derives the property name by
         * stripping the prefix and uncapitalising it: getOutOfOffice gives outOfOffice,
         * isPasswordExpired gives passwordExpired. The setter is looked up under that name and may
         * be absent, which makes the property read-only.
         */
        protected Map<String, Property> getPropertiesMap(Class<?> clazz, BeanAccess bAccess) throws IntrospectionException {
            return Reflection.getMethods(clazz)
                    .stream()
                    .filter(f -> Modifier.isPublic(f.getModifiers()) && (f.getName().startsWith("get") || f.getName().startsWith("is")) && !f.getName().equals("getClass") && !f.getName().equals("getTag"))
                    .map(accessor -> {
                                String fieldName;
                                if (accessor.getName().startsWith("get")) {
                                    fieldName = StringUtils.uncapitalize(accessor.getName().substring(3));
                                } else {
                                    fieldName = StringUtils.uncapitalize(accessor.getName().substring(2));
                                }
                                Method mutator = Reflection.getSetter(clazz, fieldName);
                                try {
                                    // A matching method that takes parameters or returns void
                                    // fails here with an IntrospectionException, which is caught
                                    // below.
                                    PropertyDescriptor property = new PropertyDescriptor(fieldName, accessor, mutator);
                                    return new MethodProperty(property);
                                } catch (Exception e) {
                                    // The bad property is logged and skipped, so the rest of the
                                    // bean is still dumped.
                                    log.error("Invalid property '{}' on {}", fieldName, clazz, e);
                                    return null;
                                }
                            }
                    ).filter(Objects::nonNull)
                    .collect(Collectors.toMap(Property::getName, Function.identity()));
        }
    }
}
