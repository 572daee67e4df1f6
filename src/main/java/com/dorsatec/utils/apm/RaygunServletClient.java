package com.dorsatec.utils.apm;

import com.dorsatec.utils.http.HttpUtils;
import com.mindscapehq.raygun4java.core.RaygunClient;
import com.mindscapehq.raygun4java.core.messages.RaygunIdentifier;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Sends errors to Raygun with the user and, when there is one, the request they happened in.
 */
public class RaygunServletClient {

    private final String apiKey;
    private final String version;

    public RaygunServletClient(String apiKey, String version) {
        this.apiKey = apiKey;
        this.version = version;
    }

    public void send(Throwable t, HttpServletRequest req, RaygunIdentifier user) {
        // a client per error: the user is client state and errors come from many threads
        RaygunClient client = new RaygunClient(apiKey);
        client.SetVersion(version);
        client.SetUser(user);
        Map<String, String> data = new HashMap<>();
        if (req != null) {
            data.put("url", req.getRequestURL() + (req.getQueryString() == null ? "" : "?" + req.getQueryString()));
            data.put("method", req.getMethod());
            data.put("ip", HttpUtils.getRemoteAddress(req));
            data.put("userAgent", req.getHeader("User-Agent"));
        }
        client.Send(t, Collections.emptyList(), data);
    }
}
