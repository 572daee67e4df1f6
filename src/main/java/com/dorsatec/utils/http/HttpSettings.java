/*
 * Keeps a host prefix and Basic credentials for GET and POST requests, whose URL is the host and
 * the path joined as they are, with no slash added.
 */
package com.dorsatec.utils.http;

/**
 * A base URL and credentials that the requests made from it share.
 */
public class HttpSettings {

    public String username;
    private String password;
    private String host = "";

    public HttpSettings host(String host) {
        this.host = host;
        return this;
    }

    public HttpSettings basic(String username, String password) {
        this.username = username;
        this.password = password;
        return this;
    }

    /**
     * With the default empty host the path must be a whole URL; an empty username sends no
     * Authorization header.
     */
    public HttpRequest get(String path) {
        return HttpRequest.get(host + path).basic(username, password);
    }

    public HttpRequest post(String path, Object body) {
        return HttpRequest.post(host + path, body).basic(username, password);
    }
}
