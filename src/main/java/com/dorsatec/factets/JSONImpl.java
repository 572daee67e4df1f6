/*
 * Gives JSONPath read and write access to a .json document's content, both directly and through
 * dynamic-property style methods (getAt, putAt, propertyMissing) and variable resolution. The
 * content is parsed lazily once into a Jayway DocumentContext. Writes set a dirty flag, and onSave
 * writes the serialized JSON back and dispatches "update_json". The static block replaces Jayway's
 * process-wide defaults with the org.json providers and options that get depends on.
 */
package com.dorsatec.factets;

import com.dorsatec.DocumentModel;
import com.dorsatec.document.facets.JSON;
import com.dorsatec.utils.SaveCallback;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValueResolver;
import com.dorsatec.utils.io.IO;
import com.google.common.collect.ImmutableSet;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.spi.json.JsonOrgJsonProvider;
import com.jayway.jsonpath.spi.json.JsonProvider;
import com.jayway.jsonpath.spi.mapper.JsonOrgMappingProvider;
import com.jayway.jsonpath.spi.mapper.MappingProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class JSONImpl implements JSON, ValueResolver, SaveCallback {
    private com.dorsatec.DocumentModel model;
    private DocumentContext json;
    /**
     * Fixed at construction from the file extension. When false, get returns null without reading
     * any content.
     */
    private boolean isJSON;
    private boolean updated;

    static {
        // Configure our preferred Jayway settings.

        Configuration.setDefaults(new Configuration.Defaults() {

            private final JsonProvider jsonProvider = new JsonOrgJsonProvider();
            private final MappingProvider mappingProvider = new JsonOrgMappingProvider();

            @Override
            public JsonProvider jsonProvider() {
                return this.jsonProvider;
            }

            @Override
            public MappingProvider mappingProvider() {
                return this.mappingProvider;
            }

            @Override
            public Set<Option> options() {
                // SUPPRESS_EXCEPTIONS makes bad or missing paths return empty instead of throwing,
                // and ALWAYS_RETURN_LIST lets get read every result as a List. setDefaults is
                // global, so these options apply to every JsonPath use in the process.
                return ImmutableSet.of(Option.SUPPRESS_EXCEPTIONS, Option.ALWAYS_RETURN_LIST);
            }
        });
    }

    public JSONImpl(DocumentModel model) {
        this.model = model;
        this.isJSON = model.getFilename().toLowerCase().endsWith(".json");
    }

    @Override
    public String get(String path) {
        if (!isJSON) return null;
        // A single leading dot is anchored at the root, so ".a.b" becomes "$.a.b", while a ".."
        // deep scan is left as written. Several matches are joined with commas, so [1,2] gives
        // "1,2".
        if (path.startsWith(".") && !path.startsWith("..")) {
            path = "$" + path;
        }
        List val = json().read(path, List.class);
        if (val ==null || val.isEmpty()) return null;

        return StringUtils.join(val,",");
    }

    /**
     * Parsed once; content written to the document afterwards by other means is not seen by this
     * instance.
     */
    private DocumentContext json() {
        if (json == null) {
            json = JsonPath.parse(model.content().read());
        }
        return json;
    }

    /**
     * A bare key "name" becomes ".name". If get finds nothing at the path, the path is split at
     * its last dot and the key is added to the parent, so "$.a.b" adds "b" under "$.a". Otherwise
     * the existing value is replaced.
     */
    public void putAt(String index, Object val) {
        if (!index.contains(".") && !index.contains("$")) {
            index = "." + index;
        }
        if (get(index) == null) {
            String key = index.substring(index.lastIndexOf('.') + 1);
            index = index.substring(0, index.lastIndexOf('.'));
            json().put((String)Utils.def(index, "$"), key, val);
        } else {
            json().set(index, val);
        }
        // Marks the content as changed so that the next onSave persists it.
        updated = true;
    }


    public Object getAt(String index) {
        return get(index);
    }

    public Object getProperty(String index) {
        return get(index);
    }

    public Object propertyMissing(String index) {
        return resolveVariable(index);
    }

    public void propertyMissing(String index, String value) {
        putAt(index, value);
    }

    @Override
    public Object resolveVariable(String key) {
        return get(key);
    }

    /**
     * Does nothing unless a putAt happened since the last save. The flag is cleared only after the
     * write and the dispatch, so a failure in either leaves it set.
     */
    @Override
    public void onSave() {
        if (!updated) return;
        model.content().write(IO.toStream(json().jsonString()));
        model.dispatch("update_json", new HashMap<>());
        updated = false;
    }

}
