/*
 * Builds one row of index columns per Document. The built-in columns from COLUMNS come first, read
 * through value, followed by the document's own index values. query loads the documents with an
 * HQL condition and trims each row to the columns the query asked for. row and value are static,
 * so other code can read columns from a Document it already holds.
 */
package com.dorsatec.index.query;

import com.dorsatec.data.document.Document;
import com.dorsatec.index.Query;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.Service;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The index columns of documents: the built-in ones (COLUMNS) and the document's own index values.
 */
@Service
public class DocumentDataSourceImpl implements DocumentDataSource {

    /** The built-in columns of every document. */
    public static final List<String> COLUMNS = Arrays.asList("docId", "filename", "title", "subject", "status", "currentUsers", "createdDate",
            "createdBy", "owner", "lastModified", "contentSize", "contentVersion", "node", "hasNotes", "hasLinks", "hasAttachments",
            "contentIcon", "imageIcon");

    @In
    private DbManager db;

    @Override
    public List<Map<String, Object>> query(Query<?> query, String where) {
        // Column names are lower-cased so that the test below ignores case.
        Set<String> columns = query.getCustomFields().stream().map(c -> c.getName().toLowerCase()).collect(Collectors.toSet());
        // No named columns, or a "*" among them, keeps every column of each row.
        boolean all = columns.isEmpty() || columns.contains("*");
        // where is appended as HQL text after "WHERE", so it must be a complete condition on the
        // alias d.
        return db.query(Document.class, "FROM Document d WHERE " + where).stream().map(doc -> {
            Map<String, Object> row = row(doc);
            if (!all) {
                // docId is always kept, whatever columns the query names.
                row.keySet().removeIf(k -> !k.equals("docId") && !columns.contains(k.toLowerCase()));
            }
            return row;
        }).collect(Collectors.toList());
    }

    /** All columns of a document. */
    public static Map<String, Object> row(Document doc) {
        Map<String, Object> row = new LinkedHashMap<>();
        // The built-in columns go in first, in COLUMNS order.
        COLUMNS.forEach(c -> row.put(c, value(doc, c)));
        // putIfAbsent keeps the built-in value when an index has the exact same name. Keys are
        // case-sensitive, so an index named "Title" is still added next to "title".
        doc.getIndexes().forEach(row::putIfAbsent);
        return row;
    }

    /** The value of a column of a document (names ignore case), or null. */
    public static Object value(Document doc, String column) {
        // Built-in names match ignoring case.
        switch (column.toLowerCase()) {
            case "docid":
                return doc.getDocId();
            case "filename":
                return doc.getFilename();
            case "title":
                return doc.getTitle();
            case "subject":
                return doc.getSubject();
            case "status":
                return doc.getStatus() == null ? null : doc.getStatus().toString();
            case "currentusers":
                return doc.getCurrentUsers();
            case "createddate":
                return doc.getCreatedDate();
            case "createdby":
                return doc.getCreatedBy() == null ? null : doc.getCreatedBy().getName();
            case "owner":
                return doc.getOwner() == null ? null : doc.getOwner().getName();
            case "lastmodified":
                return doc.getLastModified();
            case "contentsize":
                return doc.getContentSize();
            case "contentversion":
                return doc.getContentVersion();
            case "node":
                return doc.getNode() == null ? null : doc.getNode().getFullPath();
            case "hasnotes":
                return doc.getHasNotes();
            case "haslinks":
                return doc.getHasLinks();
            case "hasattachments":
                return doc.getHasAttachments();
            case "contenticon":
                return doc.getContentProfile() == null ? null : doc.getContentProfile().getIcon();
            case "imageicon":
                return doc.getImageProfile() == null ? null : doc.getImageProfile().getIcon();
            default:
                // An index value is found by its exact name first, then by the first index name
                // equal to the column ignoring case; null if there is none.
                String value = doc.getIndexes().get(column);
                if (value != null) {
                    return value;
                }
                return doc.getIndexes().entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(column)).map(Map.Entry::getValue).findFirst()
                          .orElse(null);
        }
    }
}
