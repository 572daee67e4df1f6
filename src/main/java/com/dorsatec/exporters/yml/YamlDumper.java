/*
 * Turns beans into YAML for export. Every type without a representer of its own is written as a
 * block-style mapping, tagged with its class's simple name, which matches the keys the import side
 * uses. A property is left out when its value is null or empty, when it is named id, when its
 * field carries GeneratedValue, or when it becomes an empty sequence or mapping. Time periods are
 * written as plain strings, and properties are read through DynamicPropertiesExtractor.
 */
package com.dorsatec.exporters.yml;

import com.dorsatec.exporters.EntityWrapper;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.TimePeriod;

import java.beans.IntrospectionException;
import java.lang.reflect.Field;
import java.util.Set;

import javax.persistence.GeneratedValue;

import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxyHelper;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.introspector.Property;
import org.yaml.snakeyaml.nodes.CollectionNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Represent;
import org.yaml.snakeyaml.representer.Representer;

public class YamlDumper extends Representer {

    protected DumperOptions.FlowStyle defaultFlowStyle = DumperOptions.FlowStyle.BLOCK;

    public YamlDumper() {
        // The null key is SnakeYAML's fallback representer for any class not matched by another
        // entry.
        this.representers.put(null, new RepresentJavaBean());
        // A period is written as given ("2h"), as a YAML import reads it.
        this.representers.put(TimePeriod.class, data -> representScalar(Tag.STR, data.toString()));
        this.setPropertyUtils(new DynamicPropertiesExtractor());
    }

    @Override
    protected MappingNode representJavaBean(Set<Property> properties, Object javaBean) {
        MappingNode node = super.representJavaBean(properties, javaBean);
        node.setFlowStyle(false);
        Class beanClass = getClazz(javaBean);
        // The simple name is used so the tag lines up with the simple-name entity keys used when
        // importing.
        node.setTag(new Tag(beanClass.getSimpleName()));
        return node;
    }

    private Class getClazz(Object javaBean) {
        Class<? extends Object> clz;
        // A wrapper is tagged with the class it reports. Anything else is unwrapped from a
        // Hibernate proxy to its real entity class.
        clz = javaBean instanceof EntityWrapper ? ((EntityWrapper) javaBean).getTag() :
                Hibernate.getClass(javaBean);
        return clz;
    }

    @Override
    protected NodeTuple representJavaBeanProperty(Object javaBean, Property property, Object propertyValue, Tag customTag) {
        // SnakeYAML skips a property whose tuple comes back null, so every null returned below
        // removes that property from the output.
        NodeTuple tuple = super.representJavaBeanProperty(javaBean, property, propertyValue, customTag);
        Node valueNode = tuple.getValueNode();
        // A null id is dropped here as well, because it falls through to the final return of null.
        if (!Tag.NULL.equals(valueNode.getTag()) && !Is.empty(propertyValue)) {
            // remove id property for entities
            if (property.getName().equals("id")) {
                return null;
            }
            // remove generated values
            Class beanClass = getClazz(javaBean);
            // The field is looked up on the tagged class, so for a wrapper it is the wrapped
            // type's field that is checked for GeneratedValue.
            Field field = Reflection.getField(beanClass, property.getName(), false);
            if (field != null && field.getAnnotation(GeneratedValue.class) != null) {
                return null;
            }

            // Catches collections that are empty only once represented, so a value such as "tags:
            // []" is never written.
            if (valueNode instanceof CollectionNode) {
                if (Tag.SEQ.equals(valueNode.getTag())) {
                    SequenceNode seq = (SequenceNode) valueNode;
                    if (seq.getValue().isEmpty()) {
                        return null;
                    }
                }
                if (Tag.MAP.equals(valueNode.getTag())) {
                    MappingNode seq = (MappingNode) valueNode;
                    if (seq.getValue().isEmpty()) {
                        return null;
                    }
                }
            }
            return tuple;
        }
        return null;
    }

    protected class RepresentJavaBean implements Represent {
        @Override
        public Node representData(Object data) {
            try {
                // The class is read without loading the proxy, so its properties can be listed
                // before any proxy data is touched.
                Class<?> clazz = HibernateProxyHelper.getClassWithoutInitializingProxy(data);
                return representJavaBean(getProperties(clazz), data);
            } catch (IntrospectionException e) {
                // Represent cannot throw checked exceptions, so the introspection failure is
                // wrapped in SnakeYAML's unchecked YAMLException.
                throw new YAMLException(e);
            }
        }
    }
}
