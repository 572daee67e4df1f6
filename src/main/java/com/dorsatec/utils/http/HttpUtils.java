package com.dorsatec.utils.http;

import com.dorsatec.utils.ResponseHandler;
import com.dorsatec.utils.Utils;
import com.google.common.base.Predicate;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class HttpUtils {

    /** In-process handlers by URL scheme, e.g. "ds". */
    static final Map<String, ResponseHandler<HttpResponse, HttpRequest>> PROTOCOLS = new ConcurrentHashMap<>();

    public static String encode(String value) {
        return Utils.encode(value);
    }

    /**
     * "k1=v1&k2=v2", keys and values URL-encoded; a null value gives an empty one.
     */
    public static String encode(Map<?, ?> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?, ?> e : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(encode(String.valueOf(e.getKey()))).append('=').append(e.getValue() == null ? "" : encode(e.getValue().toString()));
        }
        return sb.toString();
    }

    /**
     * The parameters of a query string, or of the query of a URL (none when the URL has no query).
     */
    public static Map<String, String> decode(String queryOrUrl) {
        if (queryOrUrl == null) return new LinkedHashMap<>();
        String query = queryOrUrl;
        if (query.contains("#")) query = query.substring(0, query.indexOf('#'));
        // a URL (scheme://..., /path or ?query) gives what follows its '?'; other text is the query itself, whose values
        // may hold "://" or '?' (an upload's Link=http://host/a?b)
        if (query.matches("(?s)[a-zA-Z][a-zA-Z0-9+.-]*://.*|[/?].*"))
            query = query.contains("?") ? query.substring(query.indexOf('?') + 1) : "";
        return decodeFormUrlEncoded(query);
    }

    /**
     * The parameters of an application/x-www-form-urlencoded text; a repeated name keeps its last value.
     */
    public static Map<String, String> decodeFormUrlEncoded(String form) {
        Map<String, String> map = new LinkedHashMap<>();
        if (form == null) return map;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            map.put(formDecode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : formDecode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String formDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    public static String appendParams(String url, Map<?, ?> params) {
        if (params == null || params.isEmpty()) return url;
        return url + (url.contains("?") ? "&" : "?") + encode(params);
    }

    /**
     * The query of a URL including its '?', or "" when it has none.
     */
    public static String getQuery(String url) {
        return url.contains("?") ? url.substring(url.indexOf('?')) : "";
    }

    /**
     * The client's address: the last X-Forwarded-For entry when the request came through a proxy on this host or
     * the local network, else the peer's address. Null without a request.
     */
    public static String getRemoteAddress(HttpServletRequest req) {
        if (req == null) return null;
        String forwarded = req.getHeader("X-Forwarded-For");
        if (forwarded != null && !forwarded.trim().isEmpty()) {
            try {
                InetAddress peer = InetAddress.getByName(req.getRemoteAddr());
                if (peer.isLoopbackAddress() || peer.isSiteLocalAddress()) return forwarded.substring(forwarded.lastIndexOf(',') + 1).trim();
            } catch (Exception e) {
                // not an address: use the peer's as given
            }
        }
        return req.getRemoteAddr();
    }

    /**
     * The request's parameters, the first value of each; empty without a request.
     */
    public static Map<String, String> getParamMap(HttpServletRequest req) {
        Map<String, String> map = new LinkedHashMap<>();
        if (req == null) return map;
        for (Enumeration<?> names = req.getParameterNames(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            map.put(name, req.getParameter(name));
        }
        return map;
    }

    /** The request headers the filter takes, by name whatever its case (HTTP header names are case-insensitive). */
    public static Map<String, String> getHeaderMap(HttpServletRequest req, Predicate<String> filter) {
        Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Enumeration<?> names = req.getHeaderNames(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            if (filter.apply(name)) map.put(name, req.getHeader(name));
        }
        return map;
    }

    public static boolean isMultiPart(HttpServletRequest req) {
        return req != null && req.getContentType() != null && req.getContentType().toLowerCase().startsWith("multipart/");
    }

    /**
     * Replaces the client's session with a new, empty one (a session id known before a login is not kept after it).
     */
    public static void newSession(HttpServletRequest req) {
        HttpSession old = req.getSession(false);
        if (old != null) old.invalidate();
        req.getSession(true);
    }

    /**
     * The body of a GET of the URL; throws unless the status is 2xx.
     */
    public static InputStream read(String url) {
        return HttpRequest.get(url).execute().maybeThrowError().body;
    }

    public static void registerProtocol(String scheme, ResponseHandler<HttpResponse, HttpRequest> handler) {
        PROTOCOLS.put(scheme.toLowerCase(), handler);
    }
}
