package com.dorsatec.utils.js;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.StreamingOutput;

/**
 * JSON text returned from a resource method, written to the response as it is.
 */
public class JsonString implements StreamingOutput {

    private final String json;

    public JsonString(String json) {
        this.json = json;
    }

    @Override
    public void write(OutputStream out) throws IOException {
        out.write(json.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return json;
    }
}
