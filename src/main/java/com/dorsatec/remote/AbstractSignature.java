/*
 * Reads a document's signature state from its metadata and from JSON field files in its content,
 * turning each JSON entry into a SignatureField. getFields(String) checks that a file exists and
 * passes its stream to getFields(InputStream), which parses the stream and closes it. The value
 * maps are then built from those field maps, keyed by field name. Every method reads the doc
 * field, so a subclass must set it before any call.
 */
package com.dorsatec.remote;

import com.dorsatec.DocumentModel;
import com.dorsatec.document.facets.Signature;
import com.dorsatec.signature.SignatureField;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.JSON;
import com.dorsatec.utils.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public abstract class AbstractSignature implements Signature {
    protected DocumentModel doc;

    @Override
    public boolean isEnabled() {
        // Signing counts as enabled only while the metadata holds a non-empty transaction id.
        return !Is.empty(getTxId());
    }

    @Override
    public String getTxId() {
        return doc.metadata().get("txId");
    }

    @Override
    public String getStatus() {
        return doc.metadata().get("signature_status");
    }

    @Override
    public Map<String, SignatureField> getSavedFields() {
        return getFields("saved.json");
    }

    @Override
    public Map<String, String> getSavedValues(InputStream in) {
        return getSavedValues(getFields(in));
    }

    @Override
    public Map<String, String> getSavedValues() {
        return getSavedValues(getSavedFields());

    }

    public Map<String, String> getSavedValues(Map<String, SignatureField> fields) {
        Map<String, String> values = new HashMap<>();

        fields.values().stream()
                .filter(f -> !Is.empty(f.fieldName))
                .sorted((s1, s2) -> {
                    if (s1.timestamp == null) {
                        return -1;
                    }
                    if (s2.timestamp == null) {
                        return 1;
                    }
                    return s1.timestamp.compareTo(s2.timestamp);
                })
                .forEach(it -> values.put(it.fieldName, Utils.def(it.value, it.user)));
        return values;
    }

    @Override
    public Map<String, String> getDefaultValues() {
        Map<String, String> values = new HashMap<>();
        getFields().values().stream()
                .filter(f -> !Is.empty(f.fieldName))
                .forEach(it -> values.put(it.fieldName, it.value));
        return values;
    }

    @Override
    public Map<String, SignatureField> getFields(InputStream stream) {
        JSON json = new JSON(stream);
        Map<String, SignatureField> fields = new HashMap<>();
        for (Object o :json.values()) {
            // Null entries and entries that are not JSON objects are skipped instead of failing
            // the parse.
            if (o == null || !(o instanceof Map)) continue;
            Map sig = (Map) o;
            SignatureField field = new SignatureField(
                   (JSON) sig);
            // Fields that belong to other users are marked disabled. If two entries share an id,
            // only the last one read is kept.
            field.disabled = !field.isCurrentUsersField(doc);
            fields.put(field.id, field);
        }
        IOUtils.closeQuietly(stream);
        return fields;
    }

    @Override
    public Map<String, SignatureField> getFields() {
        Map<String, SignatureField> map = getFields("fields.json");
        order(map);
        return map;
    }

    /**
     * Sorts a copy of the fields and gives each field that has no tab its position in that order.
     * The field objects change in place, but the map itself is not reordered.
     */
    private void order(Map<String, SignatureField> fields) {
        List<SignatureField> list = new ArrayList<>(fields.values());
        Collections.sort(list);
        for (int i =0 ; i<list.size(); i++) {
            if (list.get(i).tab == null) {
                list.get(i).tab = i;
            }
        }
    }

    public Map<String, SignatureField> getFields(String path) {
        // A missing file gives an empty map instead of an error.
        if (!doc.content().exists(path)) {
            return new HashMap<>();
        }
        return getFields(doc.content().read(path));
    }
}
