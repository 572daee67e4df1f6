package com.dorsatec.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.dorsatec.DocumentModel;
import com.dorsatec.Http;
import com.dorsatec.Repository;
import com.dorsatec.RunningServer;
import com.dorsatec.Session;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TxCallbackReturn;
import com.dorsatec.kernel.TxTemplate;
import com.google.gson.Gson;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/** Shared steps of the rule tests: an administrator applying rules through /dao, documents put over HTTP. */
final class Rules {
	static Http admin;
	static HttpServer listener;

	static void start() {
		RunningServer.start();
		if (admin == null)
			admin = new Http().login("Administrator", "");
	}

	/** A new folder under System (the administrator holds full control there). */
	static String folder(String name) {
		String path = "System/rules/" + name + "-" + UUID.randomUUID().toString().substring(0, 8);
		assertEquals(204, admin.put("/public/node/" + path, new byte[0], "text/plain").statusCode());
		return path;
	}

	/** Applies the rule to the folder as /dao/create/RuleApplication does; props are key, value pairs. */
	static int apply(String rule, String node, String events, boolean async, String... props) {
		Map<String, String> p = new LinkedHashMap<>();
		for (int i = 0; i < props.length; i += 2)
			p.put(props[i], props[i + 1]);
		// the node as its id, as the administration pages store it
		String id = "*".equals(node) ? node : "" + ((Number) new Gson().fromJson(admin.get("/dao/resolve/Node/"
				+ Http.enc(node)).body(), Map.class).get("nodeId")).intValue();
		Map<String, String> app = new LinkedHashMap<>(Map.of("rule", rule, "node", id, "async", "" + async,
				"properties", new Gson().toJson(p)));
		if (events != null)
			app.put("events", events);
		HttpResponse<String> r = admin.post("/dao/create/RuleApplication", new Gson().toJson(app));
		assertEquals(200, r.statusCode(), r.body());
		// the application is registered by an async observer
		poll(() -> Kernel.get(RuleManager.class).getAppliedRules(node).contains(rule));
		return ((Number) new Gson().fromJson(r.body(), Map.class).get("ruleApplicationId")).intValue();
	}

	/** Puts a document over HTTP, as PUT /public/file does; the query holds its index values. */
	static long put(String node, String filename, Object content, String query) {
		byte[] body = content instanceof byte[] ? (byte[]) content : content.toString().getBytes(StandardCharsets.UTF_8);
		HttpResponse<String> r = admin.put("/public/file/" + node + "/" + filename + (query == null ? "" : "?" + query), body,
				"application/octet-stream");
		assertEquals(200, r.statusCode(), r.body());
		return Long.parseLong(r.body().trim());
	}

	/** Runs f in a system session, in a transaction of its own on a thread of its own (not the test thread's). */
	static <T> T inSession(Function<Session, T> f) {
		return CompletableFuture.supplyAsync(() -> TxTemplate.execute((TxCallbackReturn<T>) db -> Kernel.get(Repository.class)
				.callAsSystem(f)), r -> new Thread(r).start()).join();
	}

	static <T> T doc(long id, Function<DocumentModel, T> f) {
		return inSession(s -> {
			DocumentModel d = s.getDocument(id);
			return d == null ? null : f.apply(d);
		});
	}

	static String meta(long id, String field) {
		return doc(id, d -> d.metadata().get(field));
	}

	/** A local HTTP listener recording "METHOD path body" of each request; it answers 500 while fail is above 0. */
	static List<String> listen(String context, AtomicInteger fail) throws IOException {
		if (listener == null) {
			listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			listener.start();
		}
		List<String> got = new CopyOnWriteArrayList<>();
		listener.createContext(context, x -> {
			got.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + new String(x.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8));
			x.sendResponseHeaders(fail.getAndDecrement() > 0 ? 500 : 200, -1);
			x.close();
		});
		return got;
	}

	static String url(String context) {
		return "http://127.0.0.1:" + listener.getAddress().getPort() + context;
	}

	/** Waits up to 20 s for the condition. */
	static void poll(Callable<Boolean> until) {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			try {
				if (Boolean.TRUE.equals(until.call()))
					return;
			} catch (Exception e) {
				// not there yet
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		fail("timed out");
	}
}
