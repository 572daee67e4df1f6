/*
 * Wraps one java.net.http client with a cookie manager, so the session cookie a login receives is
 * sent on every later request made through the same instance. Each verb builds its request on
 * uri(), which turns a bare path into a URL on the shared test server's port. send() then reads
 * the body as text and rethrows any checked failure as an unchecked IllegalStateException. bytes()
 * is the only path that keeps the body raw.
 */
package com.dorsatec;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * An ordinary HTTP client against the test server, keeping its session cookie like a browser does (its agent is
 * Java's own, not curl's).
 */
public class Http {
	/**
	 * Each instance has its own CookieManager, so two Http objects are two separate sessions, even
	 * for the same login.
	 */
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	public HttpResponse<String> get(String path) {
		return send(HttpRequest.newBuilder(uri(path)).GET());
	}

	public HttpResponse<byte[]> bytes(String path) {
		try {
			// The body is read as a byte array rather than text, so binary answers such as zip
			// archives reach the caller unchanged.
			return client.send(HttpRequest.newBuilder(uri(path)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public HttpResponse<String> post(String path, String json) {
		// A null json is sent as an empty body instead of failing in the body publisher.
		return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json == null ? "" : json)));
	}

	public HttpResponse<String> form(String path, Map<String, String> fields) {
		// Each key and value is URL-encoded on its own before joining, so {"a b":"x&y"} becomes
		// a+b=x%26y; field order follows the map's iteration.
		String body = fields.entrySet().stream().map(e -> enc(e.getKey()) + "=" + enc(e.getValue()))
				.collect(Collectors.joining("&"));
		return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body)));
	}

	public HttpResponse<String> put(String path, byte[] body, String contentType) {
		return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", contentType)
				.PUT(HttpRequest.BodyPublishers.ofByteArray(body)));
	}

	public HttpResponse<String> delete(String path) {
		return send(HttpRequest.newBuilder(uri(path)).DELETE());
	}

	/** Logs in through POST /party/login, as the login page does. */
	public Http login(String login, String password) {
		// Returning this lets a constructor call and a login chain into one expression, as the
		// tests do.
		HttpResponse<String> r = post("/party/login", "{\"login\":\"" + login + "\",\"password\":\"" + password + "\"}");
		if (r.statusCode() != 200)
			throw new IllegalStateException("login " + login + ": " + r.statusCode() + " " + r.body());
		return this;
	}

	public HttpResponse<String> send(HttpRequest.Builder request) {
		try {
			return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A path on the test server, or a whole URL as given (another start of the program). */
	public static URI uri(String path) {
		return URI.create(path.startsWith("http:") ? path : "http://127.0.0.1:" + RunningServer.httpPort + path);
	}

	public static String enc(String s) {
		// URLEncoder applies form encoding, so a space becomes + rather than %20.
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
