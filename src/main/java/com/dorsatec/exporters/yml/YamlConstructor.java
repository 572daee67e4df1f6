/*
 * Snakeyaml constructor for import that maps tags to entity classes or their wrapper classes and
 * turns scalars into database entities. getClassForNode picks the target type from the maps built
 * by EntityExportServiceImpl. getConstructor swaps in the inner ConstructScalar, so a scalar whose
 * expected type is Identifiable is resolved through DbManager. Any other tag is rejected unless it
 * names an enum.
 */
package com.dorsatec.exporters.yml;

import com.dorsatec.exporters.ExporterFactory;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.utils.Identifiable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.constructor.Construct;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;

public class YamlConstructor extends Constructor {

    private static final Logger log = LoggerFactory.getLogger(YamlConstructor.class);

    private DbManager db = Kernel.get(DbManager.class);

    private Map<Class, ExporterFactory> exporters = new ConcurrentHashMap<>();
    private Map<String, Class> entities = new HashMap<>();

    public YamlConstructor(Map<Class, ExporterFactory> exporters, Map<String, Class> entities) {
        this.exporters = exporters;
        this.entities = entities;
    }

    @Override
    protected Construct getConstructor(Node node) {
        // Only the default scalar construct is replaced; mappings, sequences and other constructs
        // keep their snakeyaml behaviour.
        Construct construct = super.getConstructor(node);
        // scalars may reference entities, so replace the default scalar construct
        if (construct instanceof Constructor.ConstructScalar) {
            return new ConstructScalar();
        }
        return construct;
    }

    private Map toMap(MappingNode node) {
        Map map = new HashMap();
        node.getValue().forEach( it -> {
            ScalarNode key = (ScalarNode) it.getKeyNode();
            ScalarNode value = (ScalarNode) it.getValueNode();
            map.put(key.getValue(), value.getValue());
        });

        return map;
    }

    @Override
    protected Class<?> getClassForNode(Node node) {
        String name = node.getTag().getValue();
        if (entities.containsKey(name)) {
            Class entityClass = entities.get(name);
            if (exporters.containsKey(entityClass)) {
                return exporters.get(entityClass).createEmptyWrapper().getClass();
            }
            return entityClass;
        }
        // Tags that are neither entity names nor enum classes, including Java class tags for
        // ordinary classes, throw a YAMLException and stop the import.
        if (!isEnumTag(node.getTag())) {
            throw new YAMLException("Unsupported class tag: " + name);
        }
        return super.getClassForNode(node);
    }

    private boolean isEnumTag(Tag tag) {
        // Tries the thread's context loader first, then this class's own loader, and skips either
        // one if it is null.
        ClassLoader[] loaders = {Thread.currentThread().getContextClassLoader(), YamlConstructor.class.getClassLoader()};
        for (ClassLoader loader : loaders) {
            if (loader == null) {
                continue;
            }
            try {
                // Passing false keeps the probe from running the class's static initialisers; a
                // tag that does not name a Java class raises YAMLException, which counts as not
                // found.
                return Class.forName(tag.getClassName(), false, loader).isEnum();
            } catch (ClassNotFoundException | YAMLException e) {
                // try the next class loader
            }
        }
        return false;
    }

    /**
     * node.getType() is the type expected by the property being filled, so a Group-typed value
     * written as a plain name is looked up with db.resolve and reattached with ensureConnected
     * instead of being built as a string.
     */
    protected class ConstructScalar extends Constructor.ConstructScalar {
        public Object construct(Node nnode) {
            ScalarNode node = (ScalarNode)nnode;
            Class<?> type = node.getType();
            if (Identifiable.class.isAssignableFrom(type)) {
                return db.ensureConnected(db.resolve(type, node.getValue()));
            } else {
                return super.construct(nnode);
            }
        }

    }
}
