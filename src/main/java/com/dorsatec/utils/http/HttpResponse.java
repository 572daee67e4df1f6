package com.dorsatec.utils.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.apache.commons.io.IOUtils;

/**
 * The status and body of an answered HttpRequest. The body can be read once; close() releases it.
 */
public class HttpResponse {

    private final HttpRequest request;
    private final int status;
    final InputStream body;

    public HttpResponse(HttpRequest request, int status, InputStream body) {
        this.request = request;
        this.status = status;
        this.body = body;
    }

    public boolean isOK() {
        return status >= 200 && status < 300;
    }

    /**
     * Throws, with the status and the body's text, unless the status is 2xx.
     */
    public HttpResponse maybeThrowError() {
        if (!isOK()) {
            throw new IllegalStateException(request + " returned " + status + ": " + getString());
        }
        return this;
    }

    /**
     * The body as UTF-8 text; the response is closed.
     */
    public String getString() {
        try {
            return IOUtils.toString(body, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            close();
        }
    }

    /**
     * The body's bytes; the response is closed.
     */
    public byte[] getBytes() {
        try {
            return IOUtils.toByteArray(body);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            close();
        }
    }

    public JsonElement getJson() {
        return JsonParser.parseString(getString());
    }

    public void close() {
        IOUtils.closeQuietly(body);
    }
}
