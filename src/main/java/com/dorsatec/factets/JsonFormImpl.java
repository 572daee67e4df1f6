/*
 * Serves documents whose form is of type JS or JS2. It fills the form's PDF image from the
 * document's JSON content, exposes the edit path and the template, and copies matching JSON values
 * into document metadata. The constructor rejects any other form type, so every method can assume
 * a JS-type form. createPdf flattens arrays of row objects into composite PDF field names.
 */
package com.dorsatec.factets;

import com.dorsatec.DocumentModel;
import com.dorsatec.data.Form;
import com.dorsatec.data.FormType;
import com.dorsatec.document.facets.JsonForm;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.storage.Storage;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.pdf.PdfImage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonFormImpl implements JsonForm {
    private static final Logger log = LoggerFactory.getLogger(JsonFormImpl.class);
    private DocumentModel doc;
    private Form form;
    @In
    private DbManager db;
    @In
    private Storage storage;

    /**
     * Throws RuntimeException at construction when the document's form is not JS or JS2.
     */
    public JsonFormImpl(DocumentModel doc) {
        this.doc = doc;

        this.form = doc.getDoc().getForm();
        if (form.getFormType() != FormType.JS && form.getFormType() != FormType.JS2) {
            throw new RuntimeException(form + " is not a JS form");
        }
    }

    @Override
    public InputStream createPdf() {
        if (!canCreatePDF()) {
            throw new ValidationException("No pdf image configured for form: " + form.getName());
        }
        PdfImage pdf = null;
        try {
            // The whole content is read into a string, and an IOException from this or the image
            // read is rethrown unchecked.
            JSONObject json = new JSONObject(IOUtils.toString(doc.content().read()));

            pdf = new PdfImage(storage.read(form.getImageId() + "/source"));

            for (String key: getKeys(json)) {
                Object val = json.get(key);
                if (val instanceof JSONArray) {
                    JSONArray arr = (JSONArray) val;
                    for (int i=0;i<arr.length();i++) {
                        JSONObject row = arr.optJSONObject(i);
                        if (row == null) continue;
                        for (String column: getKeys(row)) {
                            String newKey = key+"_"+i+"_"+column;
                            try {
                                pdf.set(newKey, row.get(column));
                            } catch (Exception e) {
                               log.warn("Failed to set " + newKey, e);
                            }
                        }
                    }
                } else {
                    try {
                        pdf.set(key, val);
                    } catch (Exception e) {
                        log.warn("Failed to set " + key, e);
                    }
                }
            }
            return pdf.getInputStream();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (pdf != null) pdf.close();
        }
    }

    @Override
    public boolean canCreatePDF() {
        return form.getImageId() != null;
    }

    @Override
    public String getEditPath() {
        return "/jsForm/edit/"+doc.getDocId();
    }

    @Override
    public InputStream getTemplate() {
        return storage.read(form.getTemplateId() +"/source");
    }

    /**
     * Copies the keys of the org.json iterator into a list so they can be looped with for-each.
     */
    private List<String> getKeys(JSONObject in) {
        List<String> keys = new ArrayList<>();
        Iterator<String> iter = in.keys();
        while (iter.hasNext()) keys.add(iter.next());
        return keys;
    }

    /**
     * Checks each node field name plus "title" against the JSON keys without regard to case, so
     * index "title" matches key "TITLE". Metadata is written only when the string value differs. A
     * non-string value makes getAsString throw, which is logged at trace level and skips the rest
     * of that index's entries.
     */
    @Override
    public void updateIndexes(JsonObject json) {
        Set<String> indexes = doc.getNode().getFieldNames();
        indexes.add("title");
        for (String index: indexes) {
            try {
                for (Map.Entry<String, JsonElement> entry: json.entrySet()) {
                    if (index.equalsIgnoreCase(entry.getKey()) && !Utils.equals(entry.getValue().getAsString(), doc.metadata().get(index))) {
                        doc.metadata().set(index, entry.getValue().getAsString());
                    }
                }
            } catch (Exception e) {
                log.trace("Failed to set index: " + index, e);
            }
        }
    }
}
