/*
 * Reads and writes entities as multi-document YAML. start fills two lookup maps: exporter
 * factories found through ExporterFor, keyed by the class they name, and entity classes keyed by
 * simple name. Both maps must be filled before any import or export. Import hands both maps to
 * YamlConstructor. Each parsed document is saved as a wrapper, upserted as an Identifiable, or
 * logged and skipped. Export groups entities by their real class, dumps each group with its
 * factory or with YamlDumper, and joins the groups into one string.
 */
package com.dorsatec.exporters.yml;

import com.dorsatec.Repository;
import com.dorsatec.data.party.User;
import com.dorsatec.exporters.EntityWrapper;
import com.dorsatec.exporters.ExporterFactory;
import com.dorsatec.exporters.ExporterFor;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.kernel.db.exporters.EntityExportService;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.Reflection;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.Entity;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

@Singleton
public class EntityExportServiceImpl implements EntityExportService {

    private static final Logger log = LoggerFactory.getLogger(EntityExportServiceImpl.class);
    /**
     * Matches a newline followed by "---", so that a blank line can be put before every document
     * separator in the exported text.
     */
    private static final Pattern BLANK_LINES = Pattern.compile("\n---", Pattern.MULTILINE);

    @In
    private DaoManager daos;

    @In
    private DbManager db;

    /**
     * Export looks up the exact grouped class, so a subclass of a registered class falls back to
     * the default dump.
     */
    private Map<Class, ExporterFactory> exporters = new ConcurrentHashMap<>();
    /**
     * If two entity classes share a simple name, the later one found replaces the earlier.
     */
    private Map<String, Class> entities = new HashMap<>();

    @Start
    public void start() {
        for (Class clazz : Kernel.instance().usesAnnotation(ExporterFor.class)) {
            ExporterFor exporterDef = (ExporterFor) clazz.getAnnotation(ExporterFor.class);
            ExporterFactory exporterFactoryInstance = (ExporterFactory)Reflection.create(clazz);
            exporters.put(exporterDef.value(), exporterFactoryInstance);
        }

        for (Class entity : Kernel.instance().usesAnnotation(Entity.class)) {
            entities.put(entity.getSimpleName(), entity);
        }
    }

    @Override
    public List<Object> importEntities(String representation) {
        // Import needs a current user. If none is bound, the system user is bound to this thread
        // for the duration of the call and cleared again before it returns.
        User user = Kernel.safeGet(User.class);
        if (user == null) {
            Kernel.bind(User.class).toThreadLocal(Kernel.get(Repository.class).getSystemUser());
        }
        try {
            List<Object> results = new ArrayList<>();
            // Built on each call, so the constructor sees whatever start put in the maps.
            Yaml yml = new Yaml(new YamlConstructor(exporters, entities));
            for (Object _entity : yml.loadAll(representation)) {
                if (_entity instanceof EntityWrapper) {
                    EntityWrapper exporter = (EntityWrapper) _entity;
                    List list = exporter.save();
                    // A wrapper whose save returns null or an empty list adds nothing to the
                    // results.
                    if (list != null && !list.isEmpty()) {
                        results.addAll(list);
                    }
                } else if (_entity instanceof Identifiable) {
                    Identifiable entity = (Identifiable)_entity;
                    // The upsert's return value, not the parsed object, is what goes into the
                    // results.
                    entity = daos.getDao(entity.getClass()).upsert(entity);
                    db.newTx();
                    results.add(entity);
                } else {
                    log.warn("Unknown syntax:" + _entity);
                }
            }
            return results;
        } finally {
            // Checks the user read before binding, so only a binding made by this call is cleared
            // and a caller's own user stays bound.
            if (user == null) {
                Kernel.bind(User.class).toThreadLocal(null);
            }
        }
    }

    @Override
    public String exportEntities(List<Object> entities) {
        DumperOptions options = new DumperOptions();
        options.setAllowReadOnlyProperties(true);
        Yaml yml = new Yaml(new YamlDumper(), options);
        // Hibernate.getClass unwraps proxies, so proxied and loaded entities of one class land in
        // one group. The group order comes from a HashMap and is not fixed. The reduce is
        // sequential and keeps appending to a single StringWriter.
        String output = entities.stream().collect(Collectors.groupingBy(Hibernate::getClass))
                .entrySet()
                .stream()
                .reduce(new StringWriter(), (result, e) -> {
                    Class entityClass = e.getKey();
                    StringWriter group = new StringWriter();
                    if (exporters.containsKey(entityClass)) {
                        exporters.get(entityClass).exportEntities(yml, group, e.getValue());
                    } else {
                        yml.dumpAll(e.getValue().iterator(), group);
                    }
                    // a dump's first document has no "---": a class after another starts a document of its own
                    if (result.getBuffer().length() > 0 && !group.toString().startsWith("---")) result.write("--- ");
                    result.write(group.toString());
                    return result;
                }, (a, b) -> {
                    a.write(b.toString());
                    return a;
                }
        ).toString();
        // The example above becomes "a: 1\n\n--- b: 2\n".
        return BLANK_LINES.matcher(output).replaceAll("\n\n---");
    }
}
