/*
 * Persists the fields of meta models and turns them into index field descriptors that carry
 * type-specific validation settings. Create, update and remove work on a per-node model. When the
 * requested node does not own its model, that model is first cloned onto the node and onto the
 * descendants that share it. Each change also keeps one column per summary-enabled, non-standard
 * field in the document_summary_index table, adding or dropping it with DDL and refilling
 * summaries in the background after an update. A static set of built-in default fields, built once
 * in the static block, backs lookups of default indexes by name.
 */
package com.dorsatec.dao;

import com.dorsatec.NodeLogger;
import com.dorsatec.data.StandardIndexes;
import com.dorsatec.data.node.IndexType;
import com.dorsatec.data.node.MetaModel;
import com.dorsatec.data.node.MetaModelField;
import com.dorsatec.data.node.Node;
import com.dorsatec.importers.MetaModelImporter;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.Task;
import com.dorsatec.kernel.TaskManager;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.QueryBuilder;
import com.dorsatec.kernel.db.dao.DaoFor;
import com.dorsatec.kernel.db.dao.DaoImpl;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.kernel.db.filter.SqlFilter;
import com.dorsatec.kernel.db.filter.StringFilter;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.node.DateIndexField;
import com.dorsatec.node.DateTimeIndexField;
import com.dorsatec.node.DoubleIndexField;
import com.dorsatec.node.IndexField;
import com.dorsatec.node.ListIndexField;
import com.dorsatec.node.LongListIndexField;
import com.dorsatec.node.NumberIndexField;
import com.dorsatec.node.TextIndexField;
import com.dorsatec.utils.ExecutorUtils;
import com.dorsatec.utils.ParamName;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered through DaoFor as the data access object for MetaModelField entities.
 */
@DaoFor(MetaModelField.class)
public class MetaModelFieldDao extends DaoImpl<MetaModelField> implements FieldDao {
    private static final Logger log = LoggerFactory.getLogger(MetaModelFieldDao.class);
    /**
     * Built-in default fields in display order. Every entry except the last one, node, gets an
     * order below 100 in the static block.
     */
    public static List<IndexField> STAR;
    /**
     * STAR entries keyed by lower-cased name, node included, so getDefault can match names without
     * regard to case.
     */
    public static Map<String, IndexField> STAR_MAP;
    /**
     * Names of the built-in fields, captured before node is appended, so node is missing here
     * while it is present in STAR and STAR_MAP.
     */
    public static List<String> STAR_NAME;
    /**
     * Width of each VARCHAR column added to document_summary_index; 100 is the fallback passed to
     * Utils.prop.
     */
    @Property("summary.column.width")
    private static Integer SUMMARY_COLUMN_WIDTH = Utils.prop(100, "summary.column.width");

    static {
        //weight should always be smaller than default index weight (100)
        STAR = new CopyOnWriteArrayList<>();
        int DEFAULT_ORDER = 100;
        STAR.add(new TextIndexField("filename", "Filename"));
        STAR.add(new TextIndexField("title", "Title").width(100));
        STAR.add(new TextIndexField("subject", "Subject").width(150));
        STAR.add(new TextIndexField("status", "Status"));
        STAR.add(new TextIndexField("currentUsers", "User").width(100));
        STAR.add(new DateTimeIndexField("createdDate", "Created"));
        STAR.add(new TextIndexField("createdBy", "Created By").width(100));
        STAR.add(new TextIndexField("owner", "Owner"));
        STAR.add(new DateTimeIndexField("lastModified", "Modified"));
        STAR.add(new NumberIndexField("contentSize", "Size"));
        STAR.add(new TextIndexField("contentVersion", "Version").width(60));
        STAR.add(new NumberIndexField("docId", "DocID"));
        // The counter starts at the list size, 12, and counts down. The first field, filename,
        // gets 100 - 12 = 88 and the last, docId, gets 100 - 1 = 99, so all stay under the default
        // weight of 100.
        AtomicInteger i = new AtomicInteger(STAR.size());
        STAR.stream().forEach(idx -> {
            idx.setOrder(DEFAULT_ORDER - i.getAndDecrement());
        });

        // Filled here, before node is added below, so STAR_NAME lists only the twelve ordered
        // fields.
        STAR_NAME = new CopyOnWriteArrayList<>();
        STAR_NAME.addAll(STAR.stream().map(IndexField::getName).collect(Collectors.toList()));

        STAR_MAP = new ConcurrentHashMap<>();
        // node is added after the orders were assigned, so it keeps whatever order TextIndexField
        // gives it by default.
        STAR.add(new TextIndexField("node", "Node").width(175));
        STAR.stream().forEach(idx -> {
            IndexField put = STAR_MAP.put(idx.getName().toLowerCase(), idx);
        });
    }

    /**
     * Used by update to refill summary values for a field after its column is added.
     */
    @In
    private MetaModels metaModels;

    /**
     * Supplies the task that tracks each summary column drop.
     */
    @In
    private TaskManager tasks;

    public MetaModelFieldDao(DaoManager dao, Class clazz) {
        super(clazz);
    }

    /**
     * Builds a fresh descriptor from a stored field. The switch picks the concrete class for the
     * index type, the instanceof chain copies date, text or number constraints, and the common
     * block copies label, order, visibility and the other shared settings. A type without a case
     * throws a RuntimeException naming the field.
     */
    public static IndexField get(MetaModelField index) {
        IndexField idxField;
        switch (index.getIndexType()) {
            case DATE:
                idxField = new DateIndexField();
                break;
            case DATE_TIME:
                idxField = new DateTimeIndexField();
                break;
            case LIST:
                ListIndexField li = new ListIndexField(index.getListIndex());
                if (!Utils.isEmpty(index.getLinkToIndex())) {
                    li.setLinkToIndex(index.getLinkToIndex());
                }
                idxField = li;
                break;
            case LONG_LIST:
                LongListIndexField idxList = new LongListIndexField(index.getListIndex());
                if (!Utils.isEmpty(index.getLinkToIndex())) {
                    idxList.setLinkToIndex(index.getLinkToIndex());
                }
                idxField = idxList;
                break;
            case DB_LOOKUP:
                // Database lookups reuse the long-list descriptor and name its list after the
                // field id, so field 42 reads from the list metaModelField_42.
                idxField = new LongListIndexField("metaModelField_" + index.getFieldId());
                break;
            case LONG_TEXT:
                idxField = new TextIndexField(IndexType.LONG_TEXT);
                break;
            case TEXT:
                idxField = new TextIndexField(IndexType.TEXT);
                break;
            case NUMBER:
                idxField = new NumberIndexField();
                break;
            case DOUBLE:
                idxField = new DoubleIndexField();
                break;
            // Auto numbers and UUIDs start out non-editable and read-only; the readOnly flag is
            // then passed through Utils.def below together with the stored value.
            case AUTO_NUMBER:
                idxField = new IndexField(IndexType.AUTO_NUMBER);
                idxField.setEditable(false);
                idxField.setReadOnly(true);
                break;
            case UUID:
                idxField = new IndexField(IndexType.UUID);
                idxField.setEditable(false);
                idxField.setReadOnly(true);
                break;
            case BOOLEAN:
                idxField = new IndexField(IndexType.BOOLEAN);
                break;
            case USER_PICKER:
                idxField = new TextIndexField(IndexType.USER_PICKER);
                break;
            case DOCUMENT_PICKER:
                idxField = new TextIndexField(IndexType.DOCUMENT_PICKER);
                break;
            case VIRTUAL:
                idxField = new TextIndexField(IndexType.VIRTUAL);
                break;
            default:
                throw new RuntimeException("Unknown field type: " + index);
        }

        // Each branch copies the stored constraints that fit its descriptor kind. Descriptors that
        // match none of the three classes get no min, max or regex settings.
        if (idxField instanceof DateIndexField) {
            DateIndexField dt = (DateIndexField) idxField;
            dt.setAllowFuture(index.getFuture());
            dt.setAllowPast(index.getPast());
        } else if (idxField instanceof TextIndexField) {
            TextIndexField txt = (TextIndexField) idxField;
            txt.setMinLength(index.getMinLength());
            txt.setMaxLength(index.getMaxLength());
            txt.setRegex(index.getRegex());
        } else if (idxField instanceof NumberIndexField) {
            NumberIndexField numberIndexField = (NumberIndexField) idxField;
            numberIndexField.setMinValue(index.getMin());
            numberIndexField.setMaxValue(index.getMax());
            numberIndexField.setRegex(index.getRegex());
        }

        //copy fields
        idxField.setMetaModelId(index.getMetaModelId());
        // Shared settings are copied after the type-specific ones, so they apply whichever class
        // was chosen above.
        idxField.setFieldId(index.getFieldId());
        idxField.setOrder(index.getOrder());
        idxField.setLabel(index.getDescription());
        idxField.setName(index.getName());
        idxField.setTooltip(index.getTooltip());
        idxField.setDisplayWidth(index.getDisplayWidth());
        idxField.setMandatory(index.isMandatory());
        idxField.setProperties(index.getProperties());
        idxField.setRequired(index.isRequired());
        idxField.setReadOnly(Utils.def(idxField.isReadOnly(), index.isReadOnly()));
        idxField.setEditable(index.isEditable());
        idxField.setVisible(Utils.def(idxField.isVisible(), index.isVisible()));

        return idxField;
    }

    /**
     * Get default index by name
     *
     * @param name Index name
     * @return Index field object
     */
    public static IndexField getDefault(String name) {
        if (name == null) {
            return null;
        }
        // Keys in STAR_MAP are lower-case, so "FileName" and "filename" both return the same
        // shared descriptor instance.
        IndexField fld = STAR_MAP.get(name.toLowerCase());
        if (fld != null) {
            return fld;
        }

        // A name that is not built-in gets a new plain descriptor on each call, so callers cannot
        // rely on object identity for it.
        return new IndexField(name);
    }

    /**
     * Sorts the given list in place by the IndexField ordering, then links cascading list fields.
     * Each list field whose list has a parent list present in the same set is marked as a child,
     * pointed at its parent and moved to sit after it. The same list is returned; null gives a new
     * empty list.
     */
    public static List<IndexField> configure(List<IndexField> fields) {
        if (fields == null) {
            return new ArrayList<>();
        }
        Collections.sort(fields);

        //assign parent ListIndexField to all direct children
        Map<String, IndexField> listIndexMap = new HashMap<>();
        // Keys are list names rather than field names, because a child finds its parent through
        // the parent list's name.
        fields.forEach(idx -> {
            if (idx instanceof ListIndexField) {
                ListIndexField idxList = (ListIndexField) idx;
                if (idxList.getList() != null) {
                    listIndexMap.put(idxList.getList().getName(), idx);
                }
            }
        });
        // Iterating over a copy lets the loop below remove and reinsert elements of fields without
        // disturbing the iteration.
        List<IndexField> indexes = new ArrayList<>(fields);
        for (IndexField index : indexes) {
            if (index instanceof ListIndexField) {
                ListIndexField listIndex = (ListIndexField) index;
                if (listIndex.getList() != null && listIndex.getList().getParent() != null) {
                    String parentIndexName = listIndex.getList().getParent().getName();
                    ListIndexField parent = (ListIndexField) listIndexMap.get(parentIndexName);
                    if (parent != null) {
                        listIndex.setIsChild(true);
                        parent.setChild(listIndex.getName());
                        listIndex.setParent(parent.getName());
                        // The parent's list index id is parsed as an integer, so a non-numeric
                        // value throws NumberFormatException here.
                        listIndex.setParentListIndexId(Integer.parseInt(parent.getListIndexId()));

                        //children need to appear after parent
                        int parentIndex = fields.indexOf(parent);
                        int childIndex = fields.indexOf(listIndex);
                        // Example: the child is at position 2 and the parent at 5. Removing the
                        // child shifts the parent to 4, and inserting at 5 places the child
                        // directly after it. A child that already comes after its parent stays
                        // where it is.
                        if (childIndex <= parentIndex) {
                            fields.remove(listIndex);
                            fields.add(parentIndex, listIndex);
                        }
                    }
                }
            }
        }

        return fields;
    }

    @Override
    public MetaModelField remove(MetaModelField index) {
        // The field's name is passed as the excluded name. When the node does not own its model,
        // the clone skips this field, which is what removes it for that node; _remove then runs
        // only if getField still finds the field.
        MetaModel model = getOrCreateMetaModel(index, index.getName());
        MetaModelField field = model.getField(index.getName());
        if (field != null) {
            _remove(model, field);
        }
        // The removed message is sent whether or not a field was deleted, and the method returns
        // null instead of the removed entity.
        sendRemovedMsg(index);
        return null;
    }

    /**
     * Request form of remove. It loads the field by id and attaches the requesting node, which
     * decides whether the model is edited in place or cloned.
     */
    public void removeIndexAction(@ParamName("fieldId") Integer fieldId, @ParamName("requestedNodeId") Integer requestedNodeId) {
        MetaModelField field = db.load(MetaModelField.class, fieldId);
        field.setRequestedNodeId(requestedNodeId);
        this.remove(field);
    }

    /**
     * Deletes one field from an owned model. It announces the removal, deletes and flushes so the
     * count below sees the deletion, then evicts the model and its nodes from the session.
     */
    private void _remove(MetaModel model, MetaModelField index) {
        log.debug("Delete: {}", index);
        message.send("Entity.remove", index, getEntityEventHeaders());
        db.delete(index);
        db.flush();
        evict(model);

        //if not standard and last reference by name to summary index, remove it
        if (!StandardIndexes.contains(index.getName()) && db.firstResult(Long.class, "SELECT count(ni) FROM MetaModelField ni where ni.name = :name", "name", index.getName()) == 0) {
            // Reached only for non-standard names that no field in any model still uses, because
            // the summary column is shared by name across all models.
            dropSummaryIndexColumn(index);
        }
    }

    /**
     * Runs one query for the nodes using the model, then reattaches, updates and evicts each node
     * before evicting the model itself, so later loads read the model and its field list afresh.
     */
    private void evict(MetaModel model) {
        //clear all session references to this model
        for (Node node : db.query(Node.class, "SELECT n FROM Node n where n.metaModel = :model", "model", model)) {
            node.setMetaModel(model);
            db.update(node);
            db.evict(node);
        }
        db.evict(model);
    }

    @Override
    public MetaModelField update(MetaModelField index) {
        // Summary handling runs after the entity update and uses the field as passed in;
        // checkSummaryIndexColumn may change its name to match the column's case.
        MetaModelField updated = super.update(index);

        //if need to add summary column
        if (shouldAddSummaryColumn(index)) {
            // The column is added synchronously. Filling the existing summaries runs on an
            // executor thread in its own transaction, so update returns without waiting for it.
            addSummaryIndexColumn(index);
            //update all summaries in non-blocking thread
            ExecutorUtils.execute(() -> TxTemplate.execute(tx -> { metaModels.fillSummary(index.getName()); }));
        } else if (!index.isSummaryEnabled() && checkSummaryIndexColumn(index)) {
            // Turning summaries off for a field whose column exists drops that column, which
            // affects every field that shares the name.
            dropSummaryIndexColumn(index);
        }
        return updated;
    }

    @Override
    public MetaModelField create(MetaModelField index) {
        log.debug("Create: {}", index);
        // Resolves the target model first. When the requested node does not own a model, this
        // clones the inherited model onto the node before the new field is added.
        MetaModel model = getOrCreateMetaModel(index);
        index.setMetaModel(model);
        // Rejects the field when another field in the same model already has a description equal
        // to the incoming name.
        List<MetaModelField> name = db.query(MetaModelField.class, "FROM MetaModelField m WHERE m.metaModelId =:model and m.description =:name", "model", index.getMetaModelId(), "name", index.getName());
        if (!name.isEmpty()) {
            throw new ValidationException("Cannot create index, description already in use: " + index.getName());
        }

        // The name is converted to a database name before the standard-index check and the summary
        // column step, both of which use it.
        index.setName(Utils.dbName(index.getName()));

        //standard indexes are made virtual
        if (StandardIndexes.contains(index.getName())) {
            // A standard name becomes a virtual field with its canonical spelling. It is read-only
            // when the standard index is not editable, and editable only if both the request and
            // the standard index allow it.
            index.setIndexType(IndexType.VIRTUAL);

            //make sure name has proper case as in StandardIndexes.SET
            index.setName(StandardIndexes.SET.get(index.getName().toLowerCase()));

            index.setReadOnly(index.isReadOnly() || !StandardIndexes.isEditable(index.getName()));
            index.setEditable(index.isEditable() && StandardIndexes.isEditable(index.getName()));
        }

        // Virtual fields are allowed only for standard names; after the block above, only a
        // non-standard virtual request reaches this error.
        if (index.getIndexType() == IndexType.VIRTUAL && !StandardIndexes.contains(index.getName())) {
            throw new ValidationException(index.getName() + " is not a standard index and cannot be made virtual");
        }

        // Validation runs after name normalization, so the reserved-name and numeric checks see
        // the database name.
        validateEntity(index);

        // A node id that is set must resolve to a node here, because the node's full path is
        // written to the node log.
        if (index.getRequestedNodeId() != null) {
            Node node = db.find(Node.class, index.getRequestedNodeId());
            NodeLogger.log(node.getFullPath(), "Create " + index);
        }

        // The insert and its event come before the field is attached to the model's list and the
        // model is evicted.
        db.insert(index);
        message.send("Entity.insert", index, getEntityEventHeaders());

        //bi-directional one-to-many assoc
        model.getFields().add(index);
        evict(model);

        //update owner node
        if (model.getNodeOwner() != null) {
            // The owning node is updated after its model gains the field.
            db.update(model.getNodeOwner());
        }
        // Only non-standard, summary-enabled fields without an existing column get a column added
        // here.
        if (shouldAddSummaryColumn(index)) {
            addSummaryIndexColumn(index);
        }
        sendInsertedMsg(index);
        return index;
    }

    @Override
    protected MetaModelField findDuplicate(MetaModelField entity) {
        // A duplicate is a field with the same name in the same model.
        return db.firstResult(MetaModelField.class, "FROM MetaModelField f WHERE f.name = :name AND f.metaModelId = :id", "name", entity.getName(), "id", entity.getMetaModelId());
    }

    /**
     * Standard indexes never get a summary column of their own.
     */
    private boolean shouldAddSummaryColumn(MetaModelField index) {
        return index.isSummaryEnabled() && !checkSummaryIndexColumn(index) && !StandardIndexes.contains(index.getName());
    }

    /**
     * Check if summary column exists && fixes case sensitives
     *
     * @param index Index
     * @return true if column exists
     */
    private boolean checkSummaryIndexColumn(MetaModelField index) {
        // Scans every column of the summary table. A case-only mismatch renames a non-virtual
        // field to the column's spelling, so "Amount" against the column "amount" becomes "amount"
        // and counts as existing. Virtual fields match only exactly.
        List<String> columns = db.getColumnNames("document_summary_index");
        boolean exists = false;
        for (String col : columns) {
            if (index.getIndexType() != IndexType.VIRTUAL && !index.getName().equals(col) && index.getName().equalsIgnoreCase(col)) {
                log.warn("Renaming index to correct case: {}", index.getName());
                index.setName(col);
                exists = true;
            } else if (index.getName().equals(col)) {
                exists = true;
            }
        }
        return exists;
    }

    private void addSummaryIndexColumn(MetaModelField index) {
        try {
            // The column name goes through escapeColumn and the width comes from
            // SUMMARY_COLUMN_WIDTH; any failure is rethrown unchecked.
            String ddl = "ALTER TABLE document_summary_index add " + db.escapeColumn(index.getName()) + " VARCHAR(" + SUMMARY_COLUMN_WIDTH + ")";
            db.executeSQL(ddl);
        } catch (Exception e) {
            throw new RuntimeException("Failed to add index", e);
        }
    }

    private void dropSummaryIndexColumn(MetaModelField index) {
        // The task is closed, with success or with the error message, before any failure is
        // rethrown, so it never stays open.
        Task task = tasks.beginTask("Add index " + index.getName());
        try {
            String ddl = "ALTER TABLE document_summary_index DROP COLUMN " + db.escapeColumn(index.getName());
            db.executeSQL(ddl);
            task.success("");
        } catch (Exception e) {
            task.failure(e.getMessage());
            throw new RuntimeException("Failed to remove index", e);
        }
    }

    private MetaModel getOrCreateMetaModel(MetaModelField index) {
        return getOrCreateMetaModel(index, null);
    }

    private MetaModel getOrCreateMetaModel(MetaModelField index, String excludeIndex) {
        if (index.getRequestedNodeId() == null) {
            // Without a node, a meta model id of 0 counts as unset and is rejected.
            if (index.getMetaModelId() == 0) {
                throw new ValidationException("Must specify a nodeId or metaModelId when creating a new meta model field");
            } else {
                return db.load(MetaModel.class, index.getMetaModelId());
            }
        }

        Node node = db.load(Node.class, index.getRequestedNodeId());
        // A node that owns its model edits it in place. Otherwise the inherited model is cloned
        // onto the node, leaving out excludeIndex when one is given.
        if (node.equals(node.getMetaModel().getNodeOwner())) {
            return node.getMetaModel();
        } else {
            return clone(node, excludeIndex);
        }
    }

    /**
     * Clone meta model into local copy
     *
     * @return MetaModel
     */
    @Override
    public MetaModel clone(Node node, String excludeIndex) {
        // Creates a model owned by the node and named Default_ plus the node id. It copies every
        // field of the node's current model except the excluded name through create, then switches
        // the node and the descendants that inherit the same model to the copy.
        log.debug("Cloning MetaModel for node: {}", node);
        MetaModel model = new MetaModel();
        model.setNodeOwner(node);
        model.setName("Default_" + node.getId());
        model.setFields(new ArrayList<>());
        db.getDao(MetaModel.class).create(model);
        for (MetaModelField field : node.getMetaModel().getFields()) {
            if (field.getName().equals(excludeIndex)) {
                continue;
            }
            MetaModelField clone = field.cloneField();
            clone.setMetaModel(model);
            create(clone);
            model.getFields().add(clone);
        }

        //update children
        updateChildren(node, model);
        return model;
    }

    /**
     * Descendants are visited before the node itself is reassigned, because the comparison below
     * reads the node's current model; reassigning first would make every child look unrelated. A
     * child with a different model stops the descent for its subtree.
     */
    private void updateChildren(Node node, MetaModel model) {
        for (Node child : node.getChildren()) {
            if (node.getMetaModel().equals(child.getMetaModel())) {
                updateChildren(child, model);
            }
        }
        node.setMetaModel(model);
        db.update(node);
    }

    @Override
    public void validateEntity(MetaModelField index) {
        // The checks run in order, and the first rule that fails throws a ValidationException.
        if (StandardIndexes.isReserved(index.getName())) {
            throw new ValidationException(index.getName() + " is a reserved index name");
        }

        // A name made only of digits, such as 123, is rejected.
        if (StringUtils.isNumeric(index.getName())) {
            throw new ValidationException("Name cannot only contain numbers");
        }

        // Future and past conflict only when both are set and true, and null counts as unset.
        // Equal minimum and maximum lengths or values pass the next two checks.
        if (index.getFuture() != null && index.getFuture() && index.getPast() != null && index.getPast()) {
            throw new ValidationException("Must specify either future or past not both");
        }

        if (index.getMinLength() != null && index.getMaxLength() != null && index.getMinLength() > index.getMaxLength()) {
            throw new ValidationException("Min length must be smaller than max length");
        }

        if (index.getMin() != null && index.getMax() != null && index.getMin() > index.getMax()) {
            throw new ValidationException("Min value must be smaller than max value");
        }

        if (index.getIndexType() == IndexType.LIST || index.getIndexType() == IndexType.LONG_LIST) {
            if (index.getListIndex() == null) {
                throw new ValidationException("Must specify a list");
            }
        }

        // A regex is compiled only for the text types, so a syntax error is rejected before it is
        // stored.
        if (index.getIndexType() == IndexType.TEXT || index.getIndexType() == IndexType.LONG_TEXT) {
            if (!Utils.isEmpty(index.getRegex())) {
                try {
                    Pattern.compile(index.getRegex());
                } catch (Exception e) {
                    throw new ValidationException("Invalid regex: " + index.getRegex());
                }
            }
        }

        // When the description changes, it must not equal the name of another field in the same
        // model; a match with this same field is allowed.
        if (!Utils.isEmpty(index.getOldDescription()) && !index.getOldDescription().trim().equals(index.getDescription())) {
            List<MetaModelField> list = db.query(MetaModelField.class, "FROM MetaModelField m WHERE m.metaModelId =:model and m.name =:description", "model", index.getMetaModelId(), "description",
                    index.getDescription());
            if (!list.isEmpty() && !list.get(0).equals(index)) {
                throw new ValidationException("Cannot insert/update description, as it would be a duplicate: " + index.getDescription());
            }
        }

    }

    /**
     * Remove index from node and all its descendants
     *
     * @param node  Node
     * @param index Index to remove
     */
    @Override
    public void removeIndex(Node node, String index) {
        // A node that does not own its model gets a clone without the index. In an owned model the
        // field is deleted directly, and that path includes summary column cleanup.
        MetaModel model = node.getMetaModel();
        if (!node.equals(model.getNodeOwner())) {
            model = clone(node, index);
        } else {
            _remove(model, model.getField(index));
        }
    }

    /**
     * Import and export are handed to the MetaModelImporter obtained from the kernel.
     */
    public InputStream exportFields(String metaModel) {
        return Kernel.get(MetaModelImporter.class).exportFields(metaModel);
    }

    public void importFields(String metaModel, InputStream is) {
        Kernel.get(MetaModelImporter.class).importFields(metaModel, is);
    }

    public void intercept(QueryBuilder query) {
        // Replaces a requestedNodeId filter, matched without regard to case, with a metaModelId
        // filter. The new filter holds the resolved node's model id as a string, and only the
        // first matching filter is rewritten.
        SqlFilter node = query.getFilters().stream().filter(f -> f.getField().equalsIgnoreCase("requestedNodeId")).findFirst().orElse(null);
        if (node != null) {
            query.getFilters().remove(node);
            SqlFilter filter = new StringFilter();
            filter.setField("metaModelId");
            filter.setValue(db.resolve(Node.class, node.getValue()).getMetaModelId() + "");
            query.getFilters().add(filter);
        }
    }

}
