package com.dorsatec.utils.js;

/**
 * Query results already serialized as a JSON array (made by the pql JsArrayOutputFormat).
 */
public class JsArray {

    private final String json;

    public JsArray(String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }
}
