package com.dorsatec.exporters;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;

import java.io.Writer;
import java.util.List;

import org.yaml.snakeyaml.Yaml;

/**
 * Creates exporter objects
 * An exporter object wraps an entity, exposes only what we want to be visible externally,
 * and overrides setters and getters to wrap related entities and serialize them.
 * This could be done, for example, by wrapping joinable entities inside DTO objects and
 * manually resolving them.
 */
public abstract class ExporterFactory<T, U extends EntityWrapper> {
    /**
     * Resolved once, when the class is first loaded, and shared by every subclass.
     */
    protected static DbManager db = Kernel.get(DbManager.class);

    public void exportEntities(Yaml yaml, Writer output, List<T> entities) {
        // Writes one YAML document per entity, in list order, each wrapped first so that only the
        // wrapper's properties are dumped.
        yaml.dumpAll(entities.stream().map(this::wrapEntity).iterator(), output);
    }

    public abstract U wrapEntity(T entity);

    public abstract U createEmptyWrapper();
}
