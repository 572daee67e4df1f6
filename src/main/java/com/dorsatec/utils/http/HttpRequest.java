/*
 * Builds an HTTP request from static factories and chained setters, then sends it with execute(),
 * which returns an HttpResponse holding the status and an unread body stream. execute() first
 * looks up the URL's scheme in HttpUtils.PROTOCOLS and lets a registered handler answer
 * in-process. Otherwise it opens an HttpURLConnection, applies the collected headers in insertion
 * order and, for a non-GET request with a body, writes that body through send(). Connection
 * failures surface as UncheckedIOException.
 */
package com.dorsatec.utils.http;

import com.dorsatec.kernel.serialize.SerializeUtils;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.ResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * An HTTP request, built fluently and sent by execute(). A body is sent as given when it is a String (text), an
 * InputStream or a byte[] (binary), and as JSON otherwise. URLs of a scheme registered with
 * HttpUtils.registerProtocol are answered in-process by its handler.
 */
public class HttpRequest {

    private final String method;
    private final String url;
    private final Object body;
    private final Map<String, String> headers = new LinkedHashMap<>();

    private HttpRequest(String method, String url, Object body) {
        // The verb is uppercased so the GET check in execute() also matches "get"; a null or empty
        // verb becomes POST.
        this.method = Is.empty(method) ? "POST" : method.toUpperCase();
        this.url = url;
        this.body = body;
    }

    public static HttpRequest get(String url) {
        return new HttpRequest("GET", url, null);
    }

    public static HttpRequest delete(String url) {
        return new HttpRequest("DELETE", url, null);
    }

    public static HttpRequest post(String url, Object body) {
        return new HttpRequest("POST", url, body);
    }

    public static HttpRequest put(String url, Object body) {
        return new HttpRequest("PUT", url, body);
    }

    /**
     * A request with the verb given (POST when empty); a GET sends no body.
     */
    public static HttpRequest method(String verb, String url, Object body) {
        return new HttpRequest(verb, url, body);
    }

    /**
     * Basic authentication; nothing is sent when user is empty.
     */
    public HttpRequest basic(String user, String pass) {
        if (!Is.empty(user)) {
            String credentials = user + ":" + (pass == null ? "" : pass);
            // Example: user "a" with a null password encodes "a:" to "Basic YTo=". Because this
            // goes through header(), a second call replaces the first value.
            header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return this;
    }

    public HttpRequest header(String name, String value) {
        // A null value is ignored; it does not remove an earlier header of that name.
        if (value != null) headers.put(name, value);
        return this;
    }

    public String getUrl() {
        return url;
    }

    public HttpResponse execute() {
        int scheme = url.indexOf("://");
        // The scheme is the text before the first "://", lowercased to match registerProtocol's
        // keys; a URL without it, or starting with it, skips the lookup.
        ResponseHandler<HttpResponse, HttpRequest> handler = scheme > 0 ? HttpUtils.PROTOCOLS.get(url.substring(0, scheme).toLowerCase()) : null;
        if (handler != null) return handler.handle(this);
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod(method);
            headers.forEach(con::setRequestProperty);
            if (body != null && !method.equals("GET")) send(con);
            int status = con.getResponseCode();
            // The error stream can be null when the server sent no body, so an empty stream is
            // substituted and the response body is never null.
            InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
            return new HttpResponse(this, status, in == null ? new ByteArrayInputStream(new byte[0]) : in);
        } catch (IOException e) {
            throw new UncheckedIOException(method + " " + url + " failed: " + e.getMessage(), e);
        }
    }

    private void send(HttpURLConnection con) throws IOException {
        InputStream in;
        String type;
        if (body instanceof InputStream) {
            in = (InputStream) body;
            type = "application/octet-stream";
            // Chunk length 0 takes the default size and lets a stream of unknown length be sent
            // without buffering it whole first.
            con.setChunkedStreamingMode(0);
        } else if (body instanceof byte[]) {
            in = new ByteArrayInputStream((byte[]) body);
            type = "application/octet-stream";
        } else if (body instanceof String) {
            in = new ByteArrayInputStream(((String) body).getBytes(StandardCharsets.UTF_8));
            type = "text/plain; charset=UTF-8";
        } else {
            in = new ByteArrayInputStream(SerializeUtils.serialize(body).getBytes(StandardCharsets.UTF_8));
            type = "application/json; charset=UTF-8";
        }
        // The type chosen from the body is only a default: a Content-Type set through header()
        // under that exact name wins.
        if (!headers.containsKey("Content-Type")) con.setRequestProperty("Content-Type", type);
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            IOUtils.copy(in, out);
        } finally {
            // The input is closed even when writing fails, including a stream the caller passed as
            // the body.
            in.close();
        }
    }

    @Override
    public String toString() {
        return method + " " + url;
    }
}
