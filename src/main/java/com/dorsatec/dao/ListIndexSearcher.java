/*
 * Keeps an in-memory prefix index of list index values and serves the list and query REST lookups
 * from it. Observers on value create, update and remove keep two radix trees per list in step: one
 * keyed by lowercased description and one by lowercased value. Field observers record the SQL of
 * DB-lookup fields, and start fills both from the database. Lookups go to the list's data source
 * when it has one, otherwise to the description tree, to the database for child values, or to a
 * field's stored SQL for metaModelField ids.
 */
package com.dorsatec.dao;

import static com.dorsatec.utils.Utils.def;
import static com.dorsatec.utils.Utils.isEmpty;
import static com.dorsatec.utils.Utils.toMap;

import com.dorsatec.data.ListIndex;
import com.dorsatec.data.ListIndexValue;
import com.dorsatec.data.node.IndexType;
import com.dorsatec.data.node.MetaModelField;
import com.dorsatec.datasource.DataSourceResource;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.dao.ListWrapper;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.marshal.Inline;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.CollectionUtils;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.SQLUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.web.Authenticate;

import ds.tree.DuplicateKeyException;
import ds.tree.RadixTree;
import ds.tree.RadixTreeImpl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
@AutoStart(role="papertrail")
@Authenticate
@Path("listIndex")
public class ListIndexSearcher {
    private static final Logger log = LoggerFactory.getLogger(ListIndexSearcher.class);

    /**
     * Caps prefix searches. The property may override the default of 50, and search lets a caller
     * pass its own cap.
     */
    @Property("list.index.search.max.results")
    private int maxResults = 50;

    @In  private DbManager db;
    @In  private DataSource ds;
    @In  private DataSourceResource dataSources;

    /**
     * Both maps are keyed by list index id, and the trees hold only top-level values. Within a
     * list, descriptions must be unique ignoring case, and so must values.
     */
    private Map<Integer, RadixTree> descriptions = new ConcurrentHashMap<>();
    private Map<Integer, RadixTree> values = new ConcurrentHashMap<>();
    /**
     * Holds the SQL template for each DB-lookup field id; createField fills it and search reads
     * it.
     */
    private Map<Integer, String> dbLookup = new ConcurrentHashMap<>();

    @Observer({ "MetaModelField.create", "MetaModelField.update" })
    public void createField(MetaModelField field) {
        if (field.getIndexType() != IndexType.DB_LOOKUP) {
            return;
        }

        String sql = (String)field.getProperties().get("sql");
        if (Utils.isEmpty(sql)) {
            log.warn("DB Lookup field does not have a sql property: {}", field);
            return;
        }

        // A later create or update of the same field replaces the stored SQL.
        dbLookup.put(field.getFieldId(), sql);
    }

    @Observer(value="ListIndexValue.create", async=false)
    public void create(ListIndexValue value) {

        // Values with a parent are not indexed; list serves them straight from the database by
        // parentValueId.
        if (value.getParentValueId() != null) {
            return;
        }

        // Keys are lowercased, so "Red" and "red" collide and the second insert fails as a
        // duplicate.
        try {
            get(descriptions, value.getListIndexId()).insert(value.getDescription().toLowerCase(), value);
        }
        catch (DuplicateKeyException e) {
            throw new ValidationException("Cannot insert duplicate description: " + value.getDescription());
        }

        // If the value key clashes, the description just inserted is deleted again, so the two
        // trees stay in step.
        try {
            get(values, value.getListIndexId()).insert(value.getValue().toLowerCase(), value);
        }
        catch (DuplicateKeyException e) {
            get(descriptions, value.getListIndexId()).delete(value.getDescription().toLowerCase());
            throw new ValidationException("Cannot insert duplicate value: " + value.getValue());
        }
    }

    @Observer("ListIndexValue.remove")
    public void remove(ListIndexValue value) {
        get(descriptions, value.getListIndexId()).delete(value.getDescription().toLowerCase());
        get(values, value.getListIndexId()).delete(value.getValue().toLowerCase());
    }

    @Observer(value="ListIndexValue.update", async=false)
    public void update(ListIndexValue value) {
        // The stored keys may be the old description and value, so those are used when set, with
        // the current ones as fallback.
        String description = value.getOldDescription() == null ? value.getDescription().toLowerCase() : value.getOldDescription().toLowerCase();
        // what is stored under the old description goes back in when create refuses the new keys
        List<ListIndexValue> old = get(descriptions, value.getListIndexId()).searchPrefix(description, 1);
        get(descriptions, value.getListIndexId())
            .delete(description);
        get(values, value.getListIndexId())
            .delete(value.getOldValue() == null ? value.getValue().toLowerCase() : value.getOldValue().toLowerCase());

        try {
            create(value);
        }
        catch (ValidationException e) {
            // The prefix search can return an entry whose description merely starts with the old
            // key, so the restore is limited to the entry with the same value id. The original
            // error is rethrown afterwards.
            old.stream().filter(v -> v.getValueId().equals(value.getValueId())).forEach(this::create);
            throw e;
        }
    }

    @Start
    public void start() {
        // Rebuilds both trees and the field SQL map from the database through the same methods the
        // observers call at runtime.
        db.list(ListIndexValue.class).forEach(this::create);
        db.query(MetaModelField.class, "FROM MetaModelField f WHERE f.indexType = :type", "type", IndexType.DB_LOOKUP)
                                .forEach(this::createField);
    }

    /**
     * Double-checked creation: a lock-free read, then a second read under the map's lock, so that
     * two threads asking for a new list id share one tree.
     */
    private RadixTree get(Map<Integer, RadixTree> map, int id) {
        RadixTree tree = map.get(id);
        if (tree != null) {
            return tree;
        }

        synchronized (map) {
            tree = map.get(id);
            if (tree != null) {
                return tree;
            }

            tree = new RadixTreeImpl();
            map.put(id, tree);
            return tree;
        }
    }

    @GET
    @Path("list")
    @Produces(MediaType.APPLICATION_JSON)
    @Inline(false)
    public ListWrapper list(@QueryParam("listIndexId") String listIndex,
                        @QueryParam("filter") @DefaultValue("") String filter,
                        @QueryParam("parentValueId") String parentValueId) {
        List<?> values;
        // listIndexId takes precedence. parentValueId is used only when no list id is given, and
        // missing both is an error.
        if (! isEmpty(listIndex)) {
            ListIndex list = getListIndex(listIndex);
            if (list.getDataSource() != null) {
                values = dataSources.query(list.getDataSourceId(), toMap("filter", filter));
            }
            else {
                values = get(descriptions, list.getListIndexId()).searchPrefix(def(filter, "").toLowerCase(), maxResults);
            }
        }
        else if (! isEmpty(parentValueId)) {
            // Long.valueOf throws NumberFormatException for a non-numeric parentValueId.
            values = db.query(ListIndexValue.class, "FROM ListIndexValue v WHERE v.parentValueId = :id", "id", Long.valueOf(parentValueId));
        }
        else {
            throw new ValidationException("Must specify either a listIndexId or a parentValueId");
        }

        return new ListWrapper(values);
    }

    @GET
    @Path("query")
    @Produces(MediaType.APPLICATION_JSON)
    public Object search(@QueryParam("listIndexId") String listIndex,
                         @QueryParam("filter") String filter,
                         @QueryParam("maxResults") Integer max) {

        // Ids like "metaModelField_12" select a DB-lookup field: splitting on "_" gives "12", and
        // that field's stored SQL is run with the filter substituted.
        if (listIndex.startsWith("metaModelField")) {
            int fieldId = Integer.valueOf(listIndex.split("_")[1]);

            // escaped for the database (quotes doubled, and on MySQL backslashes too) so the filter cannot end a string
            // literal in the lookup SQL
            String safeFilter = db.escape(filter);
            String sql = Utils.interpolate(dbLookup.get(fieldId), toMap("filter", safeFilter));
            if (isEmpty(sql)) {
                throw new IllegalStateException("No SQL available for db lookup field: " + fieldId);
            }

            List<Map> list = SQLUtils.query(ds, sql);
            return CollectionUtils.toMap("count", list.size(), "items", list);
        }

        ListIndex list = getListIndex(listIndex);
        if (list.getDataSource() != null) {
            return dataSources.query(list.getDataSourceId(), toMap("filter", filter));
        }

        // A caller-supplied max replaces the configured cap; otherwise maxResults applies.
        List<ListIndexValue> values = get(descriptions, list.getListIndexId())
                                            .searchPrefix(def(filter,"").toLowerCase(), def(max, maxResults));

        return CollectionUtils.toMap("count", values.size(), "items", values);
    }

    private ListIndex getListIndex(@QueryParam("listIndexId") String listIndex) {
        ListIndex list;
        // A numeric id is looked up by primary key and any other string by name through resolve.
        // Either way, a missing list raises a ValidationException.
        if (Is.integer(listIndex)) {
            list = db.find(ListIndex.class, Integer.valueOf(listIndex));
        }
        else {
            list = db.resolve(ListIndex.class, listIndex);
        }

        if (list == null) {
            throw new ValidationException("Invalid list  " + listIndex);
        }

        return list;
    }
}
