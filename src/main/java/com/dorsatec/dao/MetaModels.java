/*
 * Caches every known field name in memory, keyed in lowercase, with its canonical spelling,
 * summary flag and index type. start loads all stored fields and then the standard index names,
 * and the observer keeps the cache current as fields are created or updated. fillSummary copies
 * index values into a summary column with a query written for the detected database.
 */
package com.dorsatec.dao;

import com.dorsatec.data.StandardIndexes;
import com.dorsatec.data.node.IndexType;
import com.dorsatec.data.node.MetaModelField;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.CollectionUtils;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
public class MetaModels {
    private static final Logger log = LoggerFactory.getLogger(MetaModels.class);
    /**
     * The three maps share the same lowercase keys and are written together.
     */
    private Map<String, String> indexNames = new ConcurrentHashMap<>();
    private Map<String, Boolean> summaryEnabled = new ConcurrentHashMap<>();
    private Map<String, IndexType> indexTypes = new ConcurrentHashMap<>();

    @In
    private DbManager db;

    @Start
    public void start() {
        db.query(MetaModelField.class, "FROM MetaModelField").forEach(this::createField);
        // Standard names are inserted after stored fields, so a standard name ends up marked TEXT
        // with no summary even if a stored field shares it.
        StandardIndexes.ALL.forEach(this::insert);
    }

    /**
     * contains is checked first so an unknown name returns false instead of unboxing a null flag.
     */
    public boolean hasSummary(String index) {
        return contains(index) && summaryEnabled.get(index.toLowerCase());
    }

    public IndexType getType(String index) {
        // Returns null for a name that is not cached.
        return indexTypes.get(index.toLowerCase());
    }

    public boolean contains(String index) {
        return indexNames.containsKey(index.toLowerCase());
    }

    public void insert(String index) {
        indexNames.put(index.toLowerCase(), index);
        summaryEnabled.put(index.toLowerCase(), false);
        indexTypes.put(index.toLowerCase(), IndexType.TEXT);
    }

    /**
     * Runs on create and update events, so a renamed field adds a new entry without removing the
     * old one.
     */
    @Observer({"MetaModelField.create", "MetaModelField.update"})
    public void createField(MetaModelField field) {
        String name = field.getName().toLowerCase();
        indexNames.put(name, field.getName());
        summaryEnabled.put(name, field.isSummaryEnabled());
        indexTypes.put(name, field.getIndexType());
    }

    public String correctCase(String index) {
        if (index == null) {
            return null;
        }
        // For example "INVOICE" with cached "Invoice" gives "Invoice"; an unknown name is returned
        // unchanged.
        String corrected = indexNames.get(index.toLowerCase());
        if (corrected == null) {
            return index;
        }
        if (!Utils.isEmpty(corrected) && !corrected.equals(index)) {
            log.debug("Corrected {} to {}", index, corrected);
        }
        return corrected;
    }


    /**
     * The PostgreSQL and MySQL templates cut values longer than the width to width - 3 characters
     * plus "...", so with width 100 a 150-character value becomes 97 characters plus "...".
     */
    private static final String QUERY_POSTGRES = "UPDATE document_summary_index AS dsi SET ${column} = (CASE WHEN char_length(di.value) > ${summaryWidth} THEN substring(di.value from 1 for (${summaryWidth} - 3)) || '...' ELSE di.value END) FROM (SELECT docId, value FROM document_index WHERE name = '${index}') AS di WHERE di.docId = dsi.docId";
    private static final String QUERY_MYSQL = "UPDATE document_summary_index AS dsi INNER JOIN document_index AS di ON di.name = '${index}' AND di.docId = dsi.docId SET ${column} = IF(char_length(di.value) > ${summaryWidth}, CONCAT(substring(di.value from 1 for (${summaryWidth} - 3)), '...'), di.value) ";
    private static final String QUERY_MSSQL = "UPDATE document_summary_index SET ${column} = IIF(len(di.value) > ${summaryWidth}, substring(di.value, 0, (${summaryWidth} - 2)) + '...', di.value) FROM (SELECT docId, value FROM document_index AS idx WHERE idx.name = '${index}') AS di WHERE di.docId = document_summary_index.docId";

    @Property("summary.column.width")
    private static Integer SUMMARY_COLUMN_WIDTH = Utils.prop(100, "summary.column.width");

    /**
     * Fills up document_summary_index for a given column
     *
     * @param index Column name
     */
    public void fillSummary(String index) {
        String query;
        if (db.isPostreSQL()) {
            query = QUERY_POSTGRES;
        } else if (db.isMysql()) {
            query = QUERY_MYSQL;
        } else if (db.isMssql()) {
            query = QUERY_MSSQL;
        } else {
            throw new Error("Unsupported database type");
        }

        // The index name is used twice, once escaped for the single-quoted literal and once as a
        // quoted column identifier.
        Map<String, String> params = CollectionUtils.map("index", quoteLiteralContent(index), "column", quoteIdentifier(index), "summaryWidth", SUMMARY_COLUMN_WIDTH);

        // Pending work in an open transaction is committed and a new transaction is started before
        // the bulk update runs.
        if (db.isTxActive()) {
            db.commitTx();
            db.beginTx();
        }

        db.executeSQL(ExpressionUtils.interpolate(query, params));
    }

    /**
     * Uses backticks for MySQL, brackets for SQL Server and double quotes otherwise, doubling the
     * closing delimiter, e.g. a"b becomes "a""b".
     */
    private String quoteIdentifier(String name) {
        if (db.isMysql()) {
            return "`" + name.replace("`", "``") + "`";
        } else if (db.isMssql()) {
            return "[" + name.replace("]", "]]") + "]";
        }
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private String quoteLiteralContent(String value) {
        String escaped = value;
        // MySQL treats backslash as an escape in string literals by default, so it is doubled
        // there; single quotes are doubled for every database.
        if (db.isMysql()) {
            escaped = escaped.replace("\\", "\\\\");
        }
        return escaped.replace("'", "''");
    }
}
