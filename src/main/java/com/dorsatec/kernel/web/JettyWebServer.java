/*
 * Builds the embedded Jetty server and links each request to the kernel's per-thread bindings.
 * start must run first, because registerResource and the interceptors need the RESTEasy deployment
 * it creates with the Json provider, the Errors mapper and the Filters and EndTx interceptors.
 * Requests wraps every call: it opens a transaction, binds the request and response, and runs the
 * all-request filters in front of the servlets. A resource's result or failure then passes through
 * EndTx or Errors, and the finally block in Requests ends any transaction still open and clears
 * the thread's bindings. registerFilters replaces the volatile filters and selected collections as
 * a whole, so a request already iterating one keeps the list it read.
 */
package com.dorsatec.kernel.web;

import com.dorsatec.Repository;
import com.dorsatec.Session;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.marshal.Inline;
import com.dorsatec.kernel.marshal.MarshallContext;
import com.dorsatec.kernel.marshall.MarshallFactory;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.monitoring.Monitoring;
import com.dorsatec.kernel.serialize.SerializeUtils;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Binder;
import com.dorsatec.kernel.service.ClientScopedService;
import com.dorsatec.kernel.service.HandledError;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.kernel.service.Stop;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.apm.LongTimer;
import com.dorsatec.utils.http.HttpUtils;
import com.dorsatec.web.WebAppServlet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

import org.apache.commons.io.IOUtils;
import org.javasimon.SimonManager;
import org.javasimon.Split;
import org.jboss.resteasy.core.Dispatcher;
import org.jboss.resteasy.core.Headers;
import org.jboss.resteasy.core.ResourceMethod;
import org.jboss.resteasy.core.ServerResponse;
import org.jboss.resteasy.spi.Failure;
import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.InjectorFactory;
import org.jboss.resteasy.spi.NotFoundException;
import org.jboss.resteasy.spi.Registry;
import org.jboss.resteasy.spi.ResourceFactory;
import org.jboss.resteasy.spi.ResteasyDeployment;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.jboss.resteasy.spi.interception.PostProcessInterceptor;
import org.jboss.resteasy.spi.interception.PreProcessInterceptor;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.servlet.AbstractSessionManager;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.servlet.HashSessionManager;
import org.mortbay.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jetty on http.port. Every request runs with its request, response and (through the session)
 * user bound for Kernel.get, through the @WebFilter filters for all requests, to the @WebServlet
 * servlets; RESTEasy serves the @Path classes as the kernel's instances, runs the filters chosen
 * by an annotation of the resource, writes replies as JSON (MarshallFactory) and hands errors to
 * the WebErrorHandler. The thread's transaction is committed (rolled back after an error) and
 * closed when the resource method returns, or for @OpenSessionInView resources when the request
 * ends. Sessions that end are published as Session.destroy.
 */
@Singleton
@AutoStart(priority = 100, role = "web")
public class JettyWebServer implements WebServer {
	private static final Logger log = LoggerFactory.getLogger(JettyWebServer.class);

	/**
	 * Request attribute that holds the exception of a failed request; while it is set, endTx rolls
	 * back instead of committing.
	 */
	private static final String ERROR = JettyWebServer.class.getName() + ".error";

	@Property("http.port")
	private int port = 8080;

	/**
	 * Seconds of inactivity before a session expires, passed to setMaxInactiveInterval; 7200 is
	 * two hours.
	 */
	@Property("http.session.timeout")
	private int sessionTimeout = 7200;

	@Property("web.public.url")
	private String publicUrl;

	private Server server;
	private Sessions sessions;
	private ResteasyDeployment rest;
	/**
	 * Resource classes keyed by class name, so a class registered again under the same name
	 * replaces the earlier registration.
	 */
	private final Map<String, Class<?>> resources = new ConcurrentHashMap<>();
	/**
	 * One filter instance per class, kept across registerFilters calls so each filter is made and
	 * initialised once; stop destroys them all.
	 */
	private final Map<Class<?>, Filter> filterInstances = new ConcurrentHashMap<>();
	private volatile List<Filter> filters = new ArrayList<>();
	/**
	 * Filter lists keyed by the annotation that selects them; Filters.run uses a list when the
	 * resource class or method carries that annotation.
	 */
	private volatile Map<Class<? extends Annotation>, List<Filter>> selected = new LinkedHashMap<>();

	@Start
	public void start() throws Exception {
		rest = new ResteasyDeployment();
		// The deployment must be started before its provider factory and registry are used below
		// and by registerResource.
		rest.start();
		ResteasyProviderFactory providers = rest.getProviderFactory();
		providers.registerProviderInstance(new Json());
		providers.registerProviderInstance(new Errors());
		providers.getServerPreProcessInterceptorRegistry().register(new Filters());
		providers.getServerPostProcessInterceptorRegistry().register(new EndTx());
		for (Class<?> c : Kernel.instance().usesAnnotation(Path.class))
			registerResource(c);
		// A request's Session is the logged-in user's, made on first use and kept until the request ends
		Kernel.bind(Session.class).toProvider(() -> {
			// A user is only looked up inside a request, that is when an HttpServletRequest is
			// bound; anywhere else no Session is made.
			User user = Kernel.safeGet(HttpServletRequest.class) == null ? null : Kernel.safeGet(User.class);
			if (user == null)
				return null;
			Session session = Kernel.get(Repository.class).login(user);
			Kernel.bind(Session.class).toThreadLocal(session);
			return session;
		});

		server = new Server();
		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setPort(port);
		server.addConnector(connector);
		Context context = new Context(server, "/", Context.SESSIONS);
		// Sessions is kept in a field so getSession and getSessionCount can reach it; both answer
		// null or 0 until start has set it.
		sessions = new Sessions();
		sessions.setMaxInactiveInterval(sessionTimeout);
		context.getSessionHandler().setSessionManager(sessions);
		// The RESTEasy provider factory, dispatcher and registry are stored as context attributes
		// under their class names, so servlets in this context can dispatch to the same
		// deployment.
		context.setAttribute(ResteasyProviderFactory.class.getName(), providers);
		context.setAttribute(Dispatcher.class.getName(), rest.getDispatcher());
		context.setAttribute(Registry.class.getName(), rest.getRegistry());
		// Requests is the first filter for every path, so every request gets its bindings and
		// transaction before any @WebFilter or servlet runs.
		context.addFilter(new FilterHolder(new Requests()), "/*", Handler.DEFAULT);
		// The @WebFilter filters are created before the server starts, so the first request
		// already finds them.
		registerFilters();
		for (Class<?> c : Kernel.instance().usesAnnotation(WebServlet.class)) {
			// Only concrete HttpServlet subclasses are created; any other class carrying
			// @WebServlet is skipped.
			if (!HttpServlet.class.isAssignableFrom(c) || Modifier.isAbstract(c.getModifiers()))
				continue;
			WebServlet spec = c.getAnnotation(WebServlet.class);
			// A no-argument constructor is needed, and any reflective failure here propagates out
			// of start.
			HttpServlet servlet = (HttpServlet) c.getDeclaredConstructor().newInstance();
			Kernel.extend(servlet);
			ServletHolder holder = new ServletHolder(servlet);
			// With init order 1 Jetty initialises the servlet when the server starts; with -1 it
			// waits for the servlet's first request.
			holder.setInitOrder(spec.initOnStartup() ? 1 : -1);
			context.addServlet(holder, spec.value());
		}
		server.start();
		log.info("Web server listening on {}", port);
	}

	@Stop
	public void stop() throws Exception {
		// server is still null when start failed before creating it.
		if (server != null)
			server.stop();
		// Filters are destroyed only after the server has stopped taking requests.
		filterInstances.values().forEach(Filter::destroy);
	}

	/**
	 * Creates the @WebFilter filters of the enabled roles that are not there yet (e.g. after more
	 * roles were enabled).
	 */
	public synchronized void registerFilters() {
		// New collections are built and then each swapped into its volatile field in one
		// assignment, so a request never sees one half filled.
		List<Filter> all = new ArrayList<>();
		Map<Class<? extends Annotation>, List<Filter>> by = new LinkedHashMap<>();
		for (Class<?> c : Kernel.instance().usesAnnotation(WebFilter.class)) {
			WebFilter spec = c.getAnnotation(WebFilter.class);
			// Classes that are not Filters, and filters of roles not enabled, are left out; a
			// filter created earlier stays in filterInstances even if its role is no longer
			// enabled.
			if (!Filter.class.isAssignableFrom(c) || !roleEnabled(spec.role()))
				continue;
			Filter filter = filterInstances.get(c);
			if (filter == null) {
				try {
					filter = (Filter) c.getDeclaredConstructor().newInstance();
					Kernel.extend(filter);
					// init is given a null FilterConfig; if it throws, the error is logged and the
					// filter is skipped.
					filter.init(null);
				} catch (Exception e) {
					log.error("Cannot start the filter " + c.getName(), e);
					continue;
				}
				// A filter is stored only after init succeeds, so a filter that failed is tried
				// again on the next call.
				filterInstances.put(c, filter);
			}
			// Annotation.class as the value means every request; any other annotation type files
			// the filter under that type.
			if (spec.value() == Annotation.class)
				all.add(filter);
			else
				by.computeIfAbsent(spec.value(), k -> new ArrayList<>()).add(filter);
		}
		filters = all;
		selected = by;
	}

	private static boolean roleEnabled(String role) {
		// startup.roles is a comma-separated list. If it is empty or contains * anywhere, every
		// role is enabled, and a filter with no role is always enabled. Otherwise whole names are
		// matched after trimming spaces around commas, e.g. "web , api" enables api but not ap.
		String roles = System.getProperty("startup.roles");
		return Utils.isEmpty(role) || Utils.isEmpty(roles) || roles.contains("*")
				|| Arrays.asList(roles.trim().split("\\s*,\\s*")).contains(role);
	}

	@Override
	public String getPublicUrl() {
		// A configured public URL loses one trailing slash, e.g. ".../app/" becomes ".../app";
		// without one the host URL is used.
		return Utils.isEmpty(publicUrl) ? getHostUrl() : publicUrl.replaceAll("/$", "");
	}

	@Override
	public String getHostUrl() {
		return "http://" + Utils.hostname() + ":" + port;
	}

	@Override
	public HttpSession getSession(String jsessionId) {
		// Returns null before start or for an empty id; otherwise Sessions.getSession answers, and
		// it may restore the session through a SessionLookup.
		return Utils.isEmpty(jsessionId) || sessions == null ? null : sessions.getSession(jsessionId);
	}

	@Override
	public int getSessionCount() {
		return sessions == null ? 0 : sessions.getSessions();
	}

	@Override
	public void registerResource(Class<?> clazz) {
		// Only concrete classes annotated with @Path are served; anything else is ignored without
		// an error.
		if (!clazz.isAnnotationPresent(Path.class) || clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers()))
			return;
		// A class with the same name as an earlier one first has the earlier class's routes
		// removed, so the two are never registered together.
		Class<?> old = resources.put(clazz.getName(), clazz);
		if (old != null)
			rest.getRegistry().removeRegistrations(old);
		rest.getRegistry().addResourceFactory(new Resource(clazz));
	}

	@Override
	public void deployWebApp(String name, String warPath) {
		try {
			// The war is copied under the given name into a new temporary directory, so the
			// deployed file is separate from warPath.
			File war = new File(Files.createTempDirectory("webapp").toFile(), name + ".war");
			Files.copy(new File(warPath).toPath(), war.toPath(), StandardCopyOption.REPLACE_EXISTING);
			Kernel.get(WebAppServlet.class).deployWebapp(war);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot deploy " + warPath, e);
		}
	}

	/** Commits the thread's transaction, or rolls it back after an error, and closes its session. */
	private static void endTx(boolean failed) {
		// Without a database there is no transaction to end.
		DbManager db = Kernel.safeGet(DbManager.class);
		if (db == null)
			return;
		try {
			// Only an active transaction is committed or rolled back, while the session is closed
			// in every case, even when the commit throws.
			if (db.isTxActive()) {
				if (failed)
					db.rollbackTx();
				else
					db.commitTx();
			}
		} finally {
			db.close();
		}
	}

	private static boolean failed(HttpServletRequest req) {
		// A request counts as failed once Requests or Errors has stored an exception under ERROR.
		return req != null && req.getAttribute(ERROR) != null;
	}

	/* ---------- the request ---------- */

	private class Requests implements Filter {

		public void init(FilterConfig config) {
		}

		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException {
			HttpServletRequest req = (HttpServletRequest) request;
			HttpServletResponse res = (HttpServletResponse) response;
			// Request and response stay bound to this thread for Kernel.get while the request
			// runs; the finally block unbinds them.
			Binder b1 = Kernel.bind(HttpServletRequest.class).toThreadLocal(req);
			Binder b2 = Kernel.bind(HttpServletResponse.class).toThreadLocal(res);
			Split split = SimonManager.getStopwatch("http-req").start(); // read by the monitoring and the health check
			try {
				// the request is one unit of work: what it calls joins this transaction, which endTx ends
				DbManager db = Kernel.safeGet(DbManager.class);
				if (db != null)
					db.beginTx();
				// filters is read once here; Chain steps through that list and then hands the
				// request on to Jetty's chain and the servlet.
				new Chain(filters, chain).doFilter(req, res);
			} catch (Exception e) {
				req.setAttribute(ERROR, e);
				// The root cause of a ServletException is passed to the error handler; a cause
				// that is not an Exception falls back to e.
				Throwable cause = e instanceof ServletException && ((ServletException) e).getRootCause() != null ? ((ServletException) e).getRootCause() : e;
				// Once the reply is committed its status and headers can no longer change, so the
				// error is only logged.
				if (res.isCommitted())
					log.warn("Error after the reply to {} was sent: {}", req.getRequestURI(), cause.toString());
				else
					Kernel.get(WebErrorHandler.class).handle(cause instanceof Exception ? (Exception) cause : e, res, req);
			} finally {
				try {
					// This is where the transaction of an @OpenSessionInView resource ends; for
					// other resources EndTx has already ended it.
					endTx(failed(req));
				} catch (RuntimeException e) {
					log.warn("Ending the transaction of " + req.getRequestURI() + " failed", e);
				} finally {
					// The user, session and handled error bound during the request are cleared, so
					// the thread's next request starts without them.
					Kernel.bind(User.class).toThreadLocal(null);
					Kernel.bind(Session.class).toThreadLocal(null);
					Kernel.bind(HandledError.class).toThreadLocal(null);
					b1.unbind();
					b2.unbind();
					// The split is measured in nanoseconds; dividing by 1,000,000 records
					// milliseconds.
					Monitoring.getMetric(LongTimer.class, "http-req").update(split.stop() / 1000000);
				}
			}
		}

		public void destroy() {
		}
	}

	/**
	 * Runs the given filters in order, and each request gets its own instance. index is advanced
	 * before a filter is called, so a filter that calls doFilter reaches the next one, and after
	 * the last one comes the servlet chain. A filter that does not call doFilter ends the request
	 * at that point.
	 */
	private static class Chain implements FilterChain {
		private final List<Filter> filters;
		private final FilterChain next;
		private int index;

		Chain(List<Filter> filters, FilterChain next) {
			this.filters = filters;
			this.next = next;
		}

		public void doFilter(ServletRequest req, ServletResponse res) throws IOException, ServletException {
			if (index < filters.size())
				filters.get(index++).doFilter(req, res, this);
			else
				next.doFilter(req, res);
		}
	}

	/** Runs the filters selected by the annotations of the resource class and method. */
	private class Filters implements PreProcessInterceptor {

		public ServerResponse preProcess(HttpRequest request, ResourceMethod method) {
			// a client-scoped class's own filters have run when its instance was made (Resource.createResource)
			Class<?> type = method.getResourceClass();
			// A client-scoped class is passed as null, so here only the method's annotations
			// select filters.
			return run(type.isAnnotationPresent(ClientScopedService.class) ? null : type, method.getMethod());
		}

		/** The refusal of the first filter that refuses, or null; the class or the method may be null (not filtered by). */
		ServerResponse run(Class<?> type, AnnotatedElement method) {
			HttpServletRequest req = Kernel.safeGet(HttpServletRequest.class);
			HttpServletResponse res = Kernel.safeGet(HttpServletResponse.class);
			// Outside an HTTP request nothing is filtered.
			if (req == null || res == null)
				return null;
			for (Map.Entry<Class<? extends Annotation>, List<Filter>> e : selected.entrySet()) {
				// An entry applies when its annotation is on the class or on the method; if both
				// are null, no entry applies.
				if ((type == null || !type.isAnnotationPresent(e.getKey())) && (method == null || !method.isAnnotationPresent(e.getKey())))
					continue;
				for (Filter filter : e.getValue()) {
					// One-element arrays let the anonymous wrapper and the lambda record a value.
					// Status starts at 200, the value used when a filter refuses without setting a
					// status.
					int[] status = {200};
					boolean[] passed = {false};
					Headers<Object> headers = new Headers<>();
					// The wrapper records status codes and setHeader values and still passes them
					// on to the real response.
					HttpServletResponse wrapper = new HttpServletResponseWrapper(res) {
						public void setStatus(int sc) {
							status[0] = sc;
							super.setStatus(sc);
						}

						public void setHeader(String name, String value) {
							headers.putSingle(name, value);
							super.setHeader(name, value);
						}

						public void sendError(int sc, String msg) throws IOException {
							status[0] = sc;
							super.sendError(sc, msg);
						}

						public void sendError(int sc) throws IOException {
							// The one-argument form goes through the two-argument form so its
							// status is recorded too.
							sendError(sc, null);
						}
					};
					// the filter's headers are kept for a refusal (a challenge), also where it looks the response up
					Kernel.bind(HttpServletResponse.class).toThreadLocal(wrapper);
					try {
						// The chain given to the filter only records that it was called; the
						// request itself continues through RESTEasy, not through this chain.
						filter.doFilter(req, wrapper, (rq, rs) -> passed[0] = true);
					} catch (IOException | ServletException ex) {
						// preProcess cannot throw checked exceptions, so the filter's are rethrown
						// unchecked.
						throw Utils.wrapIfNecessary(ex);
					} finally {
						// The real response is bound back even if the filter throws.
						Kernel.bind(HttpServletResponse.class).toThreadLocal(res);
					}
					// A filter that did not call the chain has refused the request. Its recorded
					// status and headers become the response, e.g. 401 with a WWW-Authenticate
					// header, and no later filter runs.
					if (!passed[0])
						return new ServerResponse(null, status[0], headers);
				}
			}
			return null;
		}
	}

	/** Ends the transaction once the method of a resource without @OpenSessionInView has returned. */
	private static class EndTx implements PostProcessInterceptor {

		public void postProcess(ServerResponse response) {
			Class<?> c = response.getResourceClass();
			// With no resource class, or with @OpenSessionInView, the transaction is left for
			// Requests to end.
			if (c != null && !c.isAnnotationPresent(OpenSessionInView.class))
				endTx(failed(Kernel.safeGet(HttpServletRequest.class)));
		}
	}

	/** The kernel's instance of a @Path class. */
	private class Resource implements ResourceFactory {
		private final Class<?> type;

		Resource(Class<?> type) {
			this.type = type;
		}

		public Class<?> getScannableClass() {
			return type;
		}

		public void registered(InjectorFactory factory) {
		}

		public Object createResource(HttpRequest request, org.jboss.resteasy.spi.HttpResponse response, InjectorFactory factory) {
			// a client-scoped instance takes the request's user, which the class's filters find (basic auth, an API token)
			ServerResponse refused = type.isAnnotationPresent(ClientScopedService.class) ? new Filters().run(type, null) : null;
			if (refused != null) {
				Response.ResponseBuilder reply = Response.status(refused.getStatus());
				// Every header the refusing filter set is copied to the reply, so a challenge
				// reaches the client.
				refused.getMetadata().forEach((name, values) -> values.forEach(value -> reply.header(name, value)));
				// When the status is below 500, Errors returns this response as it is.
				throw new WebApplicationException(reply.build());
			}
			// The kernel's current instance is served. A class with no instance raises
			// NotFoundException, which Errors hands to the WebErrorHandler rather than answering
			// itself.
			Object o = Kernel.safeGet(type);
			if (o == null)
				throw new NotFoundException(type.getName() + " is not running");
			return o;
		}

		public void requestFinished(HttpRequest request, org.jboss.resteasy.spi.HttpResponse response, Object resource) {
		}

		public void unregistered() {
		}
	}

	/** Errors of resources go to the WebErrorHandler; JAX-RS replies carried by exceptions are kept. */
	private static class Errors implements ExceptionMapper<Exception> {

		public Response toResponse(Exception e) {
			HttpServletRequest req = Kernel.safeGet(HttpServletRequest.class);
			// A WebApplicationException that carries a status below 500 is returned as it is and
			// does not mark the request failed, so the transaction still commits.
			if (e instanceof WebApplicationException && ((WebApplicationException) e).getResponse() != null
					&& ((WebApplicationException) e).getResponse().getStatus() < 500)
				return ((WebApplicationException) e).getResponse();
			// Other RESTEasy failures answer with their own response or error code, also without
			// marking the request failed; NotFoundException goes on to the error handler.
			if (e instanceof Failure && !(e instanceof NotFoundException)) {
				Failure f = (Failure) e;
				return f.getResponse() != null ? f.getResponse() : Response.status(f.getErrorCode()).build();
			}
			// Every other exception marks the request failed, so endTx rolls back, and the
			// WebErrorHandler builds the reply.
			if (req != null)
				req.setAttribute(ERROR, e);
			return Kernel.get(WebErrorHandler.class).handle(Utils.wrapIfNecessary(e));
		}
	}

	/** JSON in and out; form posts and uploads read as maps. */
	@Produces({MediaType.APPLICATION_JSON, MediaType.WILDCARD})
	@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_FORM_URLENCODED, MediaType.WILDCARD})
	private static class Json implements MessageBodyReader<Object>, MessageBodyWriter<Object> {
		// A separate gson from SerializeUtils', without its date adapter or @Exclude rule;
		// readFrom uses it only for non-Class generic types.
		private static final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
		// Types Json never reads or writes; they are left to other providers.
		private static final List<Class<?>> RAW = Arrays.asList(CharSequence.class, byte[].class, char[].class, InputStream.class,
				Reader.class, File.class, DataSource.class, StreamingOutput.class, MultivaluedMap.class, Response.class);

		private static boolean raw(Class<?> type) {
			return type == void.class || type == Void.class || RAW.stream().anyMatch(c -> c.isAssignableFrom(type));
		}

		public boolean isReadable(Class<?> type, Type generic, Annotation[] annotations, MediaType mediaType) {
			// JSON, wildcard and *json subtypes are read for any type that is not raw; form and
			// multipart bodies are read only into a Map.
			return !raw(type) && (mediaType.isCompatible(MediaType.APPLICATION_JSON_TYPE) || mediaType.isWildcardType()
					|| (mediaType.isCompatible(MediaType.APPLICATION_FORM_URLENCODED_TYPE) || mediaType.getType().equals("multipart")) && Map.class.isAssignableFrom(type)
					|| mediaType.getSubtype().endsWith("json"));
		}

		public Object readFrom(Class<Object> type, Type generic, Annotation[] annotations, MediaType mediaType,
				MultivaluedMap<String, String> headers, InputStream in) throws IOException {
			// Multipart is checked first because its body is not read as text.
			if (mediaType.getType().equals("multipart"))
				return multipart(in, headers.getFirst("Content-Type"));
			String body = IOUtils.toString(in, StandardCharsets.UTF_8);
			// An empty or blank body gives null instead of a parse error.
			if (body.trim().isEmpty())
				return null;
			if (mediaType.isCompatible(MediaType.APPLICATION_FORM_URLENCODED_TYPE))
				return HttpUtils.decodeFormUrlEncoded(body);
			// A plain class goes through SerializeUtils, with its date and @Exclude rules; a
			// parameterised type such as List<Foo> is read by the local gson with its full type.
			return generic instanceof Class ? SerializeUtils.deserialize((Class<?>) generic, body) : gson.fromJson(body, generic);
		}

		/** A form upload: its fields as strings, its files as FileObjects (as an action's @Param takes them). */
		private static Map<String, Object> multipart(InputStream in, String contentType) throws IOException {
			Map<String, Object> map = new LinkedHashMap<>();
			try {
				// a browser sends a part's field and file names as raw UTF-8 in its headers
				MimeMultipart parts = new MimeMultipart(new ByteArrayDataSource(in, contentType)) {
					@Override
					protected MimeBodyPart createMimeBodyPart(InputStream is) throws MessagingException {
						InternetHeaders headers = new InternetHeaders(is, true);
						try {
							return createMimeBodyPart(headers, IOUtils.toByteArray(is));
						} catch (IOException e) {
							throw new MessagingException("Cannot read a form part", e);
						}
					}
				};
				for (int i = 0; i < parts.getCount(); i++) {
					BodyPart part = parts.getBodyPart(i);
					// A repeated field name keeps only the last part, because the map holds one
					// value per name.
					String name = new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name");
					// A part with a file name becomes a FileObject; every other part is read as
					// UTF-8 text.
					map.put(name, part.getFileName() == null ? IOUtils.toString(part.getInputStream(), StandardCharsets.UTF_8)
							: FileObject.fromInputStream(part.getInputStream(), part.getFileName()));
				}
			} catch (MessagingException e) {
				throw new IOException(e);
			}
			return map;
		}

		public boolean isWriteable(Class<?> type, Type generic, Annotation[] annotations, MediaType mediaType) {
			// Every type that is not raw is written as JSON, whatever the media type.
			return !raw(type);
		}

		public long getSize(Object value, Class<?> type, Type generic, Annotation[] annotations, MediaType mediaType) {
			// -1 tells JAX-RS the length is unknown.
			return -1;
		}

		public void writeTo(Object value, Class<?> type, Type generic, Annotation[] annotations, MediaType mediaType,
				MultivaluedMap<String, Object> headers, OutputStream out) throws IOException {
			MarshallContext ctx = new MarshallContext();
			// An @Inline on the resource method sets what the marshaller inlines; annotations may
			// be null.
			for (Annotation a : annotations == null ? new Annotation[0] : annotations) {
				if (a instanceof Inline)
					ctx.setInline(((Inline) a).value());
			}
			// A wildcard media type is replaced by application/json in the reply header, since the
			// body is always JSON.
			if (mediaType.isWildcardType() || mediaType.isWildcardSubtype())
				headers.putSingle("Content-Type", MediaType.APPLICATION_JSON);
			out.write(MarshallFactory.marshall(value, ctx).getBytes(StandardCharsets.UTF_8));
		}
	}

	/* ---------- sessions ---------- */

	private class Sessions extends HashSessionManager {

		@Override
		protected AbstractSessionManager.Session newSession(HttpServletRequest request) {
			// Every new session is a KernelSession, so its access time can be undone and its
			// removal reported.
			return new KernelSession(request);
		}

		/** A session this server holds, else one restored by the bound SessionLookup. */
		@Override
		public AbstractSessionManager.Session getSession(String id) {
			AbstractSessionManager.Session session = super.getSession(id);
			// The SessionLookup, if one is bound, is asked only for an id this server does not
			// hold.
			SessionLookup lookup = session == null ? Kernel.safeGet(SessionLookup.class) : null;
			Map<String, ? extends Object> values = lookup == null ? null : lookup.lookup(id);
			if (values == null)
				return session;
			// The check is repeated under the lock, so two requests restoring the same id add only
			// one session and the second returns the first one's.
			synchronized (this) {
				session = super.getSession(id);
				if (session == null) {
					session = new KernelSession(System.currentTimeMillis(), id);
					for (Map.Entry<String, ? extends Object> e : values.entrySet())
						session.setAttribute(e.getKey(), e.getValue());
					addSession(session, true);
				}
				return session;
			}
		}

		@Override
		public void removeSession(AbstractSessionManager.Session session, boolean invalidate) {
			super.removeSession(session, invalidate);
			// The event is published only when the session is invalidated and a MessageBus is
			// running; any other removal sends nothing.
			MessageBus bus = invalidate ? Kernel.safeGet(MessageBus.class) : null;
			if (bus != null && session instanceof KernelSession)
				bus.send("Session.destroy", Utils.toMap("id", ((KernelSession) session).id(), "lastAccessed", ((KernelSession) session).accessed()));
		}

		private class KernelSession extends HashSessionManager.Session implements SessionUndoableAccessTime {
			/**
			 * The access time before the latest access, kept for undoLastAccessTime; it stays 0
			 * until the session is accessed.
			 */
			private long previous;

			KernelSession(HttpServletRequest request) {
				super(request);
			}

			KernelSession(long created, String id) {
				super(created, id);
			}

			@Override
			protected void access(long time) {
				synchronized (this) {
					// The save happens under the same lock as the undo, so an access and an undo
					// cannot interleave.
					previous = _accessed;
					super.access(time);
				}
			}

			public synchronized void undoLastAccessTime() {
				// Worked example: accesses at 1000 and then 5000 leave _accessed at 5000 and
				// previous at 1000, and the undo sets _accessed back to 1000; with previous still
				// 0, the undo does nothing.
				if (previous > 0)
					_accessed = previous;
			}

			String id() {
				// Session.destroy reports the cluster id as the session's id.
				return getClusterId();
			}

			Long accessed() {
				return _accessed;
			}
		}
	}
}
