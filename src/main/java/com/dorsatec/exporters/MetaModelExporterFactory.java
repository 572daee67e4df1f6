/*
 * Converts meta-models and their fields to and from YAML. exportEntities installs a per-thread
 * identity set and dumps each model without a node owner through MetaModelWrapper. The wrapper's
 * getFields turns every field into a compact map or bare name via toYaml and collects each
 * referenced list index in that set, and those list indexes are then written ahead of the models.
 * On import the loader fills a wrapper through setName and setFields, which rebuild fields with
 * fromYaml, and save upserts the model before its fields.
 */
package com.dorsatec.exporters;

import com.dorsatec.data.AutoNumber;
import com.dorsatec.data.ListIndex;
import com.dorsatec.data.node.IndexType;
import com.dorsatec.data.node.MetaModel;
import com.dorsatec.data.node.MetaModelField;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.dao.DAO;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.kernel.db.exporters.EntityExportService;
import com.dorsatec.kernel.serialize.SerializeUtils;
import com.dorsatec.utils.CollectionUtils;
import com.dorsatec.utils.Is;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.mina.util.IdentityHashSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

@ExporterFor(MetaModel.class)
public class MetaModelExporterFactory extends ExporterFactory<MetaModel, MetaModelExporterFactory.MetaModelWrapper> {

    private static Logger log = LoggerFactory.getLogger(MetaModelExporterFactory.class);

    /**
     * Per-thread collector of the list indexes that exported fields refer to; exportEntities sets
     * it before the dump, and toYaml adds to it through getFields.
     */
    private static ThreadLocal<Set> dependencies = new ThreadLocal<>();

    /**
     * Accepts a bare field name or a map of field properties, the two forms toYaml writes, and
     * loads the properties onto the field that getter finds by that name, or onto a new field. A
     * map argument is itself changed: a default description is added when absent, and the
     * autoNumber and listIndex entries are taken out.
     */
    @SuppressWarnings("unchecked")
    public static MetaModelField fromYaml(Function<String, MetaModelField> getter, Object index) {
        Map indexProps;
        if (index instanceof String) {
            indexProps = new HashMap();
            indexProps.put("name", index);
        } else if (index instanceof Map) {
            indexProps = (Map) index;
        } else {
            throw new Error("Invalid index definition: " + index.toString());
        }
        String indexName = (String) indexProps.get("name");
        MetaModelField meta = getter.apply(indexName);
        // A name the getter does not know yields a new field without a fieldId, which setFields
        // then adds rather than updates.
        meta = meta == null ? new MetaModelField() : meta;
        if (!indexProps.containsKey("description")) {
            indexProps.put("description", MetaModelField.getDefaultDescription(indexName));
        }
        // The nested prefix and padding map is upserted as an AutoNumber and the stored one is
        // attached; the entry is removed so the generic load below does not handle it again.
        if (indexProps.containsKey("autoNumber")) {
            AutoNumber autoNumber = (AutoNumber) SerializeUtils.load(new AutoNumber(), (Map) indexProps.get("autoNumber"));
            autoNumber = db.getDao(AutoNumber.class).upsert(autoNumber);
            meta.setAutoNumber(autoNumber);
            indexProps.remove("autoNumber");
        }
        // The list is written as a tagged ListIndex (its values go ahead of the models): the field takes the stored list
        if (indexProps.get("listIndex") instanceof ListIndexExporterFactory.ListIndexWrapper) {
            meta.setListIndex(db.resolve(ListIndex.class, ((ListIndexExporterFactory.ListIndexWrapper) indexProps.remove("listIndex")).getName()));
        }
        SerializeUtils.load(meta, indexProps);
        return meta;
    }

    /**
     * Leaves out identifiers and back-references, each flag at the value tested below, an
     * indexType of TEXT, and a description equal to the name or to its default. When nothing but
     * name is left, the plain name string is returned instead of a map, e.g. amount rather than
     * {name: amount}; fromYaml accepts both forms.
     */
    public static Object toYaml(MetaModelField field, Set dependencies) {
        Map<String, Object> map = new HashMap<>();
        map.put("name", field.getName());
        map.putAll(SerializeUtils.getFields(field));
        map.remove("fieldId");
        map.remove("version");
        map.remove("id");
        map.remove("metaModel");
        map.remove("listIndexId");
        map.remove("metaModelId");
        map.remove("parent");
        if (Boolean.TRUE.equals(map.get("editable"))) map.remove("editable");
        if (Boolean.TRUE.equals(map.get("visible"))) map.remove("visible");
        if (Boolean.FALSE.equals(map.get("required"))) map.remove("required");
        if (Boolean.FALSE.equals(map.get("mandatory"))) map.remove("mandatory");
        if (Boolean.FALSE.equals(map.get("past"))) map.remove("past");
        if (Boolean.FALSE.equals(map.get("future"))) map.remove("future");
        if (Boolean.FALSE.equals(map.get("readOnly"))) map.remove("readOnly");
        if (Boolean.TRUE.equals(map.get("summaryEnabled"))) map.remove("summaryEnabled");
        if (field.getIndexType() == IndexType.TEXT) map.remove("indexType");
        String desc = map.get("description") == null ? "" : map.get("description").toString();
        String name = map.get("name").toString();
        if (name.equals(desc)) map.remove("description");
        if (desc != null && MetaModelField.getDefaultDescription(name).equals(desc)) map.remove("description");
        // Only prefix and padding are written, nested under autoNumber in the shape fromYaml reads
        // back, and the autoNumberId key is dropped.
        if (field.getAutoNumber() != null) {
            map.put("autoNumber", CollectionUtils.toMap("prefix", field.getAutoNumber().getPrefix(), "padding", field.getAutoNumber().getPadding()));
            map.remove("autoNumberId");
        }
        // The list index is not written into the field; it is collected so the caller can export
        // it before the models.
        if (field.getListIndex() != null) {
            dependencies.add(field.getListIndex());
        }
        if (map.get("properties") != null) {
            Map properties = CollectionUtils.stripEmptyEntries((Map) map.get("properties"));
            if (properties.isEmpty()) {
                map.remove("properties");
            } else {
                map.put("properties", properties);
            }
        }
        if (map.keySet().size() == 1 && map.keySet().contains("name")) {
            return map.get("name");
        }

        if (Is.empty(map.get("defaultValue"))) map.remove("defaultValue");
        if (Is.empty(map.get("tooltip"))) map.remove("tooltip");
        if (Is.empty(map.get("regex"))) map.remove("regex");
        if (Is.empty(map.get("linkToIndex"))) map.remove("linkToIndex");

        return map;
    }

    @Override
    public MetaModelWrapper wrapEntity(MetaModel entity) {
        return new MetaModelWrapper(entity);
    }

    @Override
    public MetaModelWrapper createEmptyWrapper() {
        return new MetaModelWrapper();
    }

    /**
     * Models owned by a node are skipped, as NodeExporterFactory writes their fields as that
     * node's $indexes. Each other model becomes its own YAML document in a buffer, and the
     * collected list indexes are exported first, so they exist when fromYaml resolves them by name
     * on import.
     */
    @Override
    public void exportEntities(Yaml yml, Writer output, List<MetaModel> entities) {
        EntityExportService export = Kernel.get(EntityExportService.class);
        StringWriter cache = new StringWriter();
        // Set before dumping, since the dump calls getFields; identity keeps each ListIndex object
        // once.
        dependencies.set(new IdentityHashSet());
        entities.stream().filter(model -> model.getNodeOwner() == null).forEach(model -> {
            cache.write("--- ");
            yml.dump(new MetaModelWrapper(model), cache);
        });
        try {
            if (!dependencies.get().isEmpty()) {//Export dependencies first
                output.append(export.exportEntities(new ArrayList(dependencies.get())));
                output.append(cache.toString());
            } else {
                output.append(cache.toString());//Otherwise just output data
            }

        } catch(IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static class MetaModelWrapper implements EntityWrapper {

        private MetaModel metaModel;

        public MetaModelWrapper() {
            metaModel = new MetaModel();
        }

        public MetaModelWrapper(MetaModel metaModel) {
            this.metaModel = metaModel;
        }

        @Override
        public Class getTag() {
            return MetaModel.class;
        }

        /**
         * The model is upserted with no fields first, so each field can point at the stored model
         * before its own upsert; the stored fields become the model's new list, and the model is
         * the single entry returned.
         */
        @Override
        public List<Object> save() {
            DAO<MetaModel> dao = Kernel.<DaoManager>get(DaoManager.class).getDao(MetaModel.class);
            DAO<MetaModelField> fieldDao = Kernel.<DaoManager>get(DaoManager.class).getDao(MetaModelField.class);
            Stream<MetaModelField> fields = metaModel.getFields().stream();
            metaModel.setFields(new ArrayList<>());
            metaModel = dao.upsert(metaModel);
            metaModel.setFields(fields.map(f -> {
                f.setMetaModel(metaModel);
                return fieldDao.upsert(f);
            }).collect(Collectors.toList()));
            return Arrays.asList(metaModel);
        }

        public String getName() {
            return metaModel.getName();
        }

        public void setName(String name) {
            metaModel.setName(name);
        }

        public List getFields() {
            return metaModel.getFields().stream().map(field -> toYaml(field, dependencies.get())).collect(Collectors.toList());
        }

        /**
         * Elements may be strings or maps, as fromYaml takes both. A field with an id is updated,
         * while a new one is added and flushed at once. On failure the new field is taken back out
         * and logged, so one bad field does not stop the rest.
         */
        public void setFields(List<Map> fields) {
            for (Object index : fields) {
                MetaModelField field = MetaModelExporterFactory.fromYaml(metaModel::getField, index);
                if (field == null) continue;
                if (field.getFieldId() != null) {//Exists
                    db.getDao(MetaModelField.class).update(field);
                } else {
                    try {
                        metaModel.getFields().add(field);
                        db.flush();
                    } catch (Exception e) {
                        metaModel.getFields().remove(field);
                        log.warn("Failed to add index for " + metaModel + ": " + field.getName(), e);
                    }
                }
            }
        }
    }
}
