/*
 * Maps a ListIndex to and from a flat export form and writes it back to the database. The factory
 * wraps an existing list for export, or makes an empty wrapper that an importer fills through its
 * setters. Parent and data source are exchanged by name, and values as plain strings or maps.
 * save() upserts the list and then reconciles its stored values with the imported ones. setValues
 * resolves value parents against the list's parent, so setParent has to be called before setValues
 * for that lookup to use the right list.
 */
package com.dorsatec.exporters;

import com.dorsatec.data.DataSource;
import com.dorsatec.data.ListIndex;
import com.dorsatec.data.ListIndexValue;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.dao.DAO;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.utils.CollectionUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExporterFor(ListIndex.class)
public class ListIndexExporterFactory extends ExporterFactory<ListIndex, ListIndexExporterFactory.ListIndexWrapper> {
    /**
     * Resolved once when the class loads and shared by every wrapper.
     */
    final private static DaoManager daos = Kernel.get(DaoManager.class);
    final private static DAO<ListIndex> listDao = daos.getDao(ListIndex.class);
    final private static DAO<ListIndexValue> valueDao = daos.getDao(ListIndexValue.class);

    private static final Logger log = LoggerFactory.getLogger(ListIndexExporterFactory.class);

    @Override
    public ListIndexWrapper wrapEntity(ListIndex list) {
        return new ListIndexWrapper(list);
    }

    @Override
    public ListIndexWrapper createEmptyWrapper() {
        return new ListIndexWrapper();
    }

    public static class ListIndexWrapper implements EntityWrapper {
        /**
         * An empty wrapper starts with a fresh ListIndex, so import setters always have an object
         * to write into.
         */
        private ListIndex list = new ListIndex();

        public ListIndexWrapper() {}

        public ListIndexWrapper(ListIndex list) {
            this.list = list;
        }

        public Class getTag() {
            return ListIndex.class;
        }

        @Override
        public List<Object> save() {
            // The list is upserted first so that it has an id for the value query below and for
            // linking each value to it.
            list = listDao.upsert(list);

            final DbManager db = Kernel.get(DbManager.class);

            // Values currently stored for this list.
            final Set<ListIndexValue> existing = new HashSet<>(db.query(ListIndexValue.class, "FROM ListIndexValue WHERE listIndexId = :id", "id", list.getListIndexId()));

            // Stored values that are not part of the import; deleted afterwards.
            final Set<ListIndexValue> original = new HashSet<>(existing);

            // Upsert imported values
            for (ListIndexValue value : list.getValues()) {
                // Values built from plain strings in setValues have no list yet, so every value is
                // linked here before it is compared or created.
                value.setListIndex(list);

                // The value is removed from the deletion set before the skip check, so a value
                // that is already stored is kept even though it is not created again.
                original.remove(value);

                if (existing.contains(value)) {
                    log.debug("Skipping existing value {}", value);
                    continue;
                }

                // A ValidationException whose message contains "duplicate" is swallowed, and any
                // other one propagates and stops the save.
                try {
                    valueDao.create(value);

                } catch (ValidationException e) {
                    // Duplicate values are ignored
                    if (!e.getMessage().contains("duplicate")) {
                        throw e;
                    }
                }
            }

            // Whatever is left is stored for this list but was absent from the import, so removing
            // it makes the stored values match the imported ones.
            original.forEach(val -> {
                log.debug("Deleting old value: {}", val);
                valueDao.remove(val);
            });

            return Utils.toList(list);
        }

        public String getParent() {
            // A parent is exported by name, and a list without a parent gives null.
            return list.getParent() != null ? list.getParent().getName() : null;
        }

        public void setParent(String parent) {
            // The name is resolved to a ListIndex through DbManager, and that result becomes the
            // parent.
            ListIndex parentListIndex = Kernel.get(DbManager.class).resolve(ListIndex.class, parent);
            list.setParent(parentListIndex);
        }

        public List getValues() {
            List values = db.query(ListIndexValue.class, "From ListIndexValue list WHERE list.listIndexId = :list", "list", list.getListIndexId())
                    .stream()
                    // If there's no parent and value is the same as description, convert to just a string
                    .map(v -> {
                        // For example, value "Red" with description "Red" and no parent is
                        // exported as the string "Red". Value "R" with description "Red" becomes a
                        // map with "value" and "description", plus "parent" when one is set.
                        if (v.getParent() == null & v.getValue().equals(v.getDescription()))
                            return v.getValue();

                        Map result = CollectionUtils.map("value", v.getValue(), "description", v.getDescription());
                        if (v.getParent() != null) {
                            result.put("parent", v.getParent().getValue());
                        }
                        return result;
                    }).collect(Collectors.toList());
            return values;
        }

        public void setValues(List rawValues) {
            DbManager db = Kernel.get(DbManager.class);
            // Allow values to be passed in one of two ways:
            // A string value, in which case the description is set as the value
            // A Map with "value" and "description" keys.
            // A "parent" key is resolved against the values of the parent list.
            List<ListIndexValue> values = (List<ListIndexValue>) rawValues.stream().map(v -> {
                if (v instanceof String) {
                    return new ListIndexValue(v.toString());
                } else {
                    // Any element that is not a String is cast to Map, so other types raise
                    // ClassCastException.
                    Map iv = (Map) v;
                    ListIndexValue indexValue = new ListIndexValue();
                    indexValue.setValue((String) iv.get("value"));
                    indexValue.setDescription((String) iv.get("description"));
                    indexValue.setListIndex(list);

                    // The parent is matched by value among the values of the current parent list.
                    // If nothing matches, get(0) throws IndexOutOfBoundsException.
                    if (iv.containsKey("parent")) {
                        // Resolve parent
                        List<ListIndexValue> parent = db.query(ListIndexValue.class,
                                "FROM ListIndexValue liv WHERE liv.value = :val AND liv.listIndex = :list",
                                "val", (String) iv.get("parent"), "list", list.getParent());
                        indexValue.setParent(parent.get(0));
                    }

                    return indexValue;
                }
            }).collect(Collectors.toList());

            // This only replaces the values in memory, and they are written to the database when
            // save() runs.
            list.setValues(values);
        }

        public String getDataSource() {
            return list.getDataSource() != null ? list.getDataSource().getName() : null;
        }

        public void setDataSource(String dataSource) {
            // The data source is imported by name and resolved to a DataSource entity.
            list.setDataSource(Kernel.get(DbManager.class).resolve(DataSource.class, dataSource));
        }

        public String getName() {
            return list.getName();
        }

        public void setName(String name) {
            list.setName(name);
        }

        public String getDescription() {
            return list.getDescription();
        }

        public void setDescription(String description) {
            list.setDescription(description);
        }

        public List<ListIndex> getChildren() {
            // Exports never include child lists, and getParentListIndexId below always returns
            // null.
            return Collections.emptyList();
        }

        public Integer getParentListIndexId() {
            return null;
        }
    }
}
