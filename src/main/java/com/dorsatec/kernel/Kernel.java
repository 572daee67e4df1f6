package com.dorsatec.kernel;

import com.dorsatec.Session;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.di.PropertyChanged;
import com.dorsatec.kernel.di.PropertyLoaderService;
import com.dorsatec.kernel.di.Provides;
import com.dorsatec.kernel.di.ShortLived;
import com.dorsatec.kernel.di.ValueProvider;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.schedule.Schedule;
import com.dorsatec.kernel.schedule.ScheduledJob;
import com.dorsatec.kernel.schedule.Scheduler;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Binder;
import com.dorsatec.kernel.service.ClientScopedService;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.SessionProvider;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.kernel.service.Stop;
import com.dorsatec.utils.Provider;
import com.dorsatec.utils.Utils;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.commons.beanutils.ConvertUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The container. Kernel.start loads the settings, finds the annotated classes under the program's
 * package on the classpath and creates the @AutoStart services of the enabled roles
 * (startup.roles, unset or "*" for all) by ascending priority; other services are created on first
 * lookup. Each instance is constructed and gets its @In, @Property and provided fields; then its
 * methods with @Observer, @Schedule and @PropertyChanged are registered and @Start runs. A lookup
 * answers, in this order, the value bound to the thread, a provider's value, a session scoped
 * value, a bound singleton, then the service implementing the type.
 */
public class Kernel {
	private static final Logger log = LoggerFactory.getLogger(Kernel.class);

	private static final Kernel kernel = new Kernel();

	private static final ThreadLocal<Map<Class<?>, Object>> thread = ThreadLocal.withInitial(HashMap::new);

	/** The type whose provider is being asked, for ThreadScopedServiceProvider. */
	private static final ThreadLocal<Class<?>> providing = new ThreadLocal<>();

	private final Map<Class<?>, Object> singletons = new ConcurrentHashMap<>();
	private final Map<Class<?>, Provider<?>> providers = new ConcurrentHashMap<>();
	private final Map<Class<?>, String> sessionScoped = new ConcurrentHashMap<>();

	/** Started service instances by implementing class, and the ones being set up (under the lock). */
	private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
	private final Map<Class<?>, Object> creating = new HashMap<>();
	private final List<Object> started = new CopyOnWriteArrayList<>();

	private final Map<Class<?>, Optional<Class<?>>> impls = new ConcurrentHashMap<>();
	private final Map<Class<?>, Meta> metas = new ConcurrentHashMap<>();
	private final Map<Class<? extends Annotation>, Class<?>> valueProviders = new ConcurrentHashMap<>();

	/** What undoes the registrations of an instance (observers, schedules), for destroy. */
	private final Map<Object, List<Runnable>> releases = Collections.synchronizedMap(new IdentityHashMap<>());
	private final Set<Object> propertyHolders = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
	final List<Consumer<Field>> propertyListeners = new CopyOnWriteArrayList<>();
	/** The values the property fields had before their first injection, for a property that is cleared later. */
	private final Map<Object, Map<Field, Object>> propertyDefaults = Collections.synchronizedMap(new WeakHashMap<>());

	private volatile List<Class<?>> classes;
	private final Set<Class<?>> registered = ConcurrentHashMap.newKeySet();
	private volatile Set<String> roles;
	private final AtomicBoolean running = new AtomicBoolean();

	public static Kernel instance() {
		return kernel;
	}

	public static Kernel container() {
		return kernel;
	}

	public void start() {
		if (!running.compareAndSet(false, true))
			return;
		long time = System.currentTimeMillis();
		PropertyLoaderService.load();
		classes();
		roles = roles(System.getProperty("startup.roles"));
		impls.clear();
		log.info("Starting the kernel, roles {}", roles == null ? "*" : roles);
		startServices();
		DbManager db = existing(DbManager.class);
		if (db != null && db.isTxActive())
			db.commitTx();
		ClusterService cluster = safeGet(ClusterService.class);
		if (cluster != null && cluster.isEnabled())
			get(MessageBus.class).send("Cluster.start", Utils.hostname());
		log.info("Kernel started in {} ms", System.currentTimeMillis() - time);
	}

	public void stop() {
		if (!running.compareAndSet(true, false))
			return;
		List<Object> list = new ArrayList<>(started);
		Collections.reverse(list);
		for (Object o : list) {
			for (Method m : meta(o.getClass()).stop) {
				try {
					call(o, m);
				} catch (RuntimeException e) {
					log.warn("Failed to stop " + o.getClass().getName(), e);
				}
			}
		}
		list.forEach(this::release);
		services.clear();
		started.clear();
		log.info("Kernel stopped");
	}

	/**
	 * The known classes that carry the annotation on the type or on a field or method.
	 */
	public Collection<Class<?>> usesAnnotation(Class<? extends Annotation> annotation) {
		Target target = annotation.getAnnotation(Target.class);
		boolean members = target == null || Arrays.asList(target.value()).contains(ElementType.FIELD)
				|| Arrays.asList(target.value()).contains(ElementType.METHOD);
		// a class counts when it or one of the interfaces it implements carries the annotation (an
		// implementation of a @Facet interface is a facet); interfaces come first, so their implementations are seen after them
		List<Class<?>> list = new ArrayList<>();
		for (Class<?> c : classes()) {
			if (c.isAnnotationPresent(annotation) || members && hasMember(c, annotation) || superAnnotated(c, annotation))
				list.add(c);
		}
		list.sort(Comparator.comparing(c -> !c.isInterface()));
		return list;
	}

	public static <T> T get(Class<T> type) {
		T value = safeGet(type);
		if (value == null)
			throw new IllegalStateException("Nothing bound or registered for " + type.getName());
		return value;
	}

	@SuppressWarnings("unchecked")
	public static <T> T safeGet(Class<T> type) {
		return (T) kernel.lookup(type);
	}

	public static <T> Binding<T> bind(Class<T> type) {
		return new Binding<>(type);
	}

	/**
	 * Injects an object made with new and runs its @Start methods; unless it is @ShortLived, its
	 * observers, schedules and property changes are registered until it is destroyed.
	 */
	public static void extend(Object instance) {
		kernel.setUp(instance);
	}

	/**
	 * Runs the @Stop methods of the instance and drops what was registered for it.
	 */
	public static void destroy(Object instance) {
		if (instance == null)
			return;
		try {
			for (Method m : kernel.meta(instance.getClass()).stop)
				kernel.call(instance, m);
		} finally {
			kernel.release(instance);
		}
	}

	/**
	 * The value bound to the thread for the type whose provider is being asked.
	 */
	public static Object threadBound() {
		Class<?> type = providing.get();
		return type == null ? null : thread.get().get(type);
	}

	/**
	 * Makes the class resolvable (whatever its role) and lists it among the known classes.
	 */
	public void registerService(Class<?> clazz) {
		registered.add(clazz);
		if (!classes().contains(clazz))
			classes.add(clazz);
		scanned(clazz);
		impls.clear();
	}

	public void unregisterService(Class<?> clazz) {
		registered.remove(clazz);
		classes().remove(clazz);
		metas.remove(clazz);
		impls.clear();
		Object o = services.remove(clazz);
		if (o != null) {
			started.remove(o);
			destroy(o);
		}
		// a class defined again under its name (a script loaded again) unregisters the earlier definition too
		for (Class<?> c : classes())
			if (c.getName().equals(clazz.getName()))
				unregisterService(c);
	}

	/**
	 * Enables more roles ("*" for all) and starts their @AutoStart services.
	 */
	public void registerRoles(String csv) {
		Set<String> add = roles(csv);
		Set<String> now = roles;
		if (add == null || now == null) {
			roles = null;
		} else {
			now = new HashSet<>(now);
			now.addAll(add);
			roles = now;
		}
		impls.clear();
		startServices();
	}

	/* ---------- bindings ---------- */

	public static class Binding<T> {
		private final Class<T> type;

		private Binding(Class<T> type) {
			this.type = type;
		}

		/**
		 * Binds the value to the current thread (null removes the binding).
		 */
		public Binder toThreadLocal(T value) {
			Map<Class<?>, Object> map = thread.get();
			if (value == null)
				map.remove(type);
			else
				map.put(type, value);
			return () -> map.remove(type);
		}

		public void toSingleton(T value) {
			if (value == null)
				kernel.singletons.remove(type);
			else
				kernel.singletons.put(type, value);
		}

		/**
		 * Keeps the value in the attribute of the current request's HTTP session (null removes it),
		 * where later lookups find it.
		 */
		public void toSessionScoped(T value, String attribute) {
			kernel.sessionScoped.put(type, attribute);
			HttpServletRequest req = safeGet(HttpServletRequest.class);
			if (req == null)
				throw new IllegalStateException("No HTTP request to bind " + type.getName() + " to");
			HttpSession session = req.getSession(value != null);
			if (value != null)
				session.setAttribute(attribute, value);
			else if (session != null)
				try {
					session.removeAttribute(attribute);
				} catch (IllegalStateException invalidated) {
					// nothing to remove from an invalidated session
				}
		}

		public void toProvider(Provider<? extends T> provider) {
			kernel.providers.put(type, provider);
		}
	}

	static Map<Class<?>, Object> threadBindings() {
		return new HashMap<>(thread.get());
	}

	/**
	 * Runs the task with the given thread bindings, then puts the thread's own back.
	 */
	static <T> T withBindings(Map<Class<?>, Object> bindings, Supplier<T> task) {
		Map<Class<?>, Object> own = thread.get();
		thread.set(new HashMap<>(bindings));
		try {
			return task.get();
		} finally {
			thread.set(own);
		}
	}

	/* ---------- lookup and creation ---------- */

	private Object lookup(Class<?> type) {
		Object value = thread.get().get(type);
		if (value != null)
			return value;
		Provider<?> provider = providers.get(type);
		if (provider != null) {
			Class<?> outer = providing.get();
			providing.set(type);
			try {
				value = provider.get();
			} finally {
				providing.set(outer);
			}
			if (value != null)
				return value;
		}
		String attribute = sessionScoped.get(type);
		if (attribute != null && (value = new SessionProvider(attribute).get()) != null)
			return value;
		value = singletons.get(type);
		if (value != null)
			return value;
		Class<?> impl = impl(type);
		return impl == null ? null : instance(impl);
	}

	private Class<?> impl(Class<?> type) {
		Optional<Class<?>> impl = impls.get(type);
		if (impl == null) {
			List<Class<?>> found = new ArrayList<>();
			for (Class<?> c : classes()) {
				if (type.isAssignableFrom(c) && managed(c) && enabled(c) && !c.isInterface()
						&& !Modifier.isAbstract(c.getModifiers()))
					found.add(c);
			}
			if (found.size() > 1 && !found.contains(type))
				log.warn("{} has several implementations {}, using the first", type.getName(), found);
			impl = Optional.ofNullable(found.contains(type) ? type : found.isEmpty() ? null : found.get(0));
			impls.put(type, impl);
		}
		return impl.orElse(null);
	}

	private boolean managed(Class<?> c) {
		return registered.contains(c) || c.isAnnotationPresent(Service.class) || c.isAnnotationPresent(Singleton.class)
				|| c.isAnnotationPresent(ClientScopedService.class) || c.isAnnotationPresent(AutoStart.class)
				|| c.isAnnotationPresent(Provides.class);
	}

	private boolean enabled(Class<?> c) {
		AutoStart auto = c.getAnnotation(AutoStart.class);
		Set<String> on = roles;
		return auto == null || on == null || auto.role().isEmpty() || on.contains(auto.role()) || registered.contains(c);
	}

	/**
	 * The started instance of a service class, made on first call; client scoped ones live in the
	 * HTTP session (or are made afresh outside a request).
	 */
	private Object instance(Class<?> impl) {
		Object o = services.get(impl);
		if (o != null)
			return o;
		String key = null;
		HttpSession session = null;
		if (impl.isAnnotationPresent(ClientScopedService.class)) {
			HttpServletRequest req = safeGet(HttpServletRequest.class);
			session = req == null ? null : req.getSession(true);
			key = "kernel:" + impl.getName();
			if (session != null && (o = session.getAttribute(key)) != null)
				return o;
		}
		synchronized (this) {
			o = key == null ? services.get(impl) : session == null ? null : session.getAttribute(key);
			if (o == null && key == null)
				o = creating.get(impl);
			if (o != null)
				return o;
			o = construct(impl);
			if (key == null)
				creating.put(impl, o);
			try {
				log.debug("Starting {}", impl.getName());
				setUp(o);
			} finally {
				creating.remove(impl);
			}
			if (key == null) {
				services.put(impl, o);
				started.add(o);
			} else if (session != null) {
				session.setAttribute(key, o);
				Object instance = o;
				session.setAttribute(key + ":destroy", new HttpSessionBindingListener() {
					public void valueBound(HttpSessionBindingEvent event) {
					}

					public void valueUnbound(HttpSessionBindingEvent event) {
						destroy(instance);
					}
				});
			} else {
				release(o);
			}
			return o;
		}
	}

	private static Object construct(Class<?> impl) {
		try {
			// the no-argument constructor, else the first one, its parameters looked up as services
			Constructor<?> c = impl.getDeclaredConstructors()[0];
			for (Constructor<?> k : impl.getDeclaredConstructors())
				if (k.getParameterCount() == 0)
					c = k;
			c.setAccessible(true);
			Object[] args = new Object[c.getParameterCount()];
			for (int i = 0; i < args.length; i++)
				args[i] = get(c.getParameterTypes()[i]);
			return c.newInstance(args);
		} catch (InvocationTargetException e) {
			throw unwrap(e);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + impl.getName(), e);
		}
	}

	private void setUp(Object o) {
		Meta meta = meta(o.getClass());
		try {
			inject(o, meta);
			if (!meta.shortLived) {
				if (!meta.properties.isEmpty())
					propertyHolders.add(o);
				if (!meta.observers.isEmpty()) {
					MessageBus bus = get(MessageBus.class);
					for (Method m : meta.observers)
						bus.addObserver(o, m);
					releases(o).add(() -> bus.removeObservers(o));
				}
				for (Method m : meta.schedules) {
					ScheduledJob job = get(Scheduler.class).schedule(new Runnable() {
						public void run() {
							invoke(o, m);
						}

						public String toString() {
							return o.getClass().getSimpleName() + "." + m.getName();
						}
					}, m.getAnnotation(Schedule.class).value());
					releases(o).add(job::stop);
				}
			}
			for (Method m : meta.start)
				call(o, m);
		} catch (RuntimeException | Error e) {
			release(o);
			throw e;
		}
	}

	private List<Runnable> releases(Object o) {
		return releases.computeIfAbsent(o, k -> new ArrayList<>());
	}

	private void release(Object o) {
		List<Runnable> list = releases.remove(o);
		if (list != null)
			list.forEach(Runnable::run);
		propertyHolders.remove(o);
		services.remove(o.getClass(), o);
		started.remove(o);
	}

	private void startServices() {
		List<Class<?>> list = classes().stream()
				.filter(c -> c.isAnnotationPresent(AutoStart.class) && enabled(c) && !services.containsKey(c)
						&& !c.isInterface() && !Modifier.isAbstract(c.getModifiers()))
				.sorted(Comparator.comparingInt(c -> c.getAnnotation(AutoStart.class).priority()))
				.collect(Collectors.toList());
		for (Class<?> c : list) {
			try {
				instance(c);
			} catch (FatalException e) {
				throw e;
			} catch (RuntimeException | LinkageError e) {
				log.error("Failed to start " + c.getName(), e);
			}
		}
	}

	/* ---------- injection ---------- */

	private void inject(Object o, Meta meta) {
		for (Field f : meta.in) {
			// a client scoped instance outlives the request it was made in: its request, and its Session (made per
			// request and saved by the SessionManager of that request's transaction only), are the ones of each call
			Object value = f.getType() == HttpServletRequest.class || f.getType() == Session.class
					&& o.getClass().isAnnotationPresent(ClientScopedService.class) ? current(f.getType()) : lookup(f.getType());
			if (value == null && !f.getAnnotation(In.class).nullable())
				throw new IllegalStateException("Nothing to inject into " + f + ": no " + f.getType().getName());
			if (value != null)
				set(f, o, value);
		}
		injectProperties(o, meta);
		for (Map.Entry<Field, Annotation> e : meta.provided.entrySet()) {
			Field f = e.getKey();
			Provider<?> provider = meta.providers.get(f);
			if (provider == null) {
				ValueProvider vp = (ValueProvider) instance(valueProviders.get(e.getValue().annotationType()));
				provider = vp.getProvider(o.getClass(), f.getType(), f.getName(), e.getValue());
				meta.providers.put(f, provider);
			}
			Object value = provider.get();
			if (value != null || !f.getType().isPrimitive())
				set(f, o, value);
		}
	}

	/** Hands each call to the value of the type (the request, the Session) of the calling thread. */
	private static Object current(Class<?> type) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, m, args) -> {
					try {
						return m.invoke(get(type), args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	private void injectProperties(Object o, Meta meta) {
		Map<Field, Object> defaults = propertyDefaults.computeIfAbsent(o, k -> new HashMap<>());
		for (Field f : meta.properties) {
			Property p = f.getAnnotation(Property.class);
			String value = System.getProperty(p.value());
			if (Utils.isEmpty(value))
				value = p.defaultValue();
			try {
				if (!defaults.containsKey(f))
					defaults.put(f, f.get(Modifier.isStatic(f.getModifiers()) ? null : o));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Cannot read " + f, e);
			}
			if (Utils.isEmpty(value)) {
				set(f, o, defaults.get(f));
				continue;
			}
			try {
				set(f, o, convert(value, f.getType()));
			} catch (IllegalArgumentException e) {
				log.warn("Property {}={} does not fit {}", p.value(), value, f);
			}
		}
	}

	private static Object convert(String value, Class<?> type) {
		if (type == String.class || type == Object.class)
			return value;
		value = value.trim();
		if (type == int.class || type == Integer.class)
			return Integer.valueOf(value);
		if (type == long.class || type == Long.class)
			return Long.valueOf(value);
		if (type == boolean.class || type == Boolean.class)
			return Boolean.valueOf(value);
		if (type == double.class || type == Double.class)
			return Double.valueOf(value);
		return ConvertUtils.convert(value, type);
	}

	private static void set(Field f, Object o, Object value) {
		try {
			f.set(Modifier.isStatic(f.getModifiers()) ? null : o, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot set " + f, e);
		}
	}

	/**
	 * Sets the changed properties' fields again and runs @PropertyChanged on the instances that
	 * read one of them; a name that no @Property field reads may be read from the system properties
	 * by any @PropertyChanged method (EmailNotifierImpl reads email.smime.out.*), so all of them run.
	 */
	void propertiesChanged(Collection<String> names) {
		List<Object> list;
		synchronized (propertyHolders) {
			list = new ArrayList<>(propertyHolders);
		}
		Set<String> unread = new HashSet<>(names);
		list.forEach(o -> unread.removeAll(meta(o.getClass()).names));
		for (Object o : list) {
			Meta meta = meta(o.getClass());
			if (Collections.disjoint(meta.names, names) && (unread.isEmpty() || meta.changed.isEmpty()))
				continue;
			injectProperties(o, meta);
			for (Method m : meta.changed) {
				try {
					call(o, m);
				} catch (RuntimeException e) {
					log.warn("Property change failed in " + o.getClass().getName() + "." + m.getName(), e);
				}
			}
		}
	}

	/* ---------- calls ---------- */

	/**
	 * Invokes the method; a transaction that the call began on this thread is committed after it,
	 * or rolled back when it fails.
	 */
	private void call(Object o, Method m) {
		DbManager db = existing(DbManager.class);
		boolean owner = db == null || !db.isTxExplicit();
		try {
			invoke(o, m);
		} catch (RuntimeException | Error e) {
			if (owner && (db = existing(DbManager.class)) != null && db.isTxActive())
				db.rollbackTx();
			throw e;
		}
		if (owner && (db = existing(DbManager.class)) != null && db.isTxActive())
			db.commitTx();
	}

	@SuppressWarnings("unchecked")
	private <T> T existing(Class<T> type) {
		Class<?> impl = impl(type);
		return impl == null ? null : (T) services.get(impl);
	}

	private static void invoke(Object o, Method m) {
		try {
			m.invoke(o);
		} catch (InvocationTargetException e) {
			throw unwrap(e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot call " + m, e);
		}
	}

	private static RuntimeException unwrap(InvocationTargetException e) {
		if (e.getCause() instanceof Error)
			throw (Error) e.getCause();
		return Utils.wrapIfNecessary(e.getCause());
	}

	/* ---------- class information ---------- */

	private static class Meta {
		final List<Field> in = new ArrayList<>(), properties = new ArrayList<>();
		final Map<Field, Annotation> provided = new LinkedHashMap<>();
		final Map<Field, Provider<?>> providers = new ConcurrentHashMap<>();
		final Set<String> names = new HashSet<>();
		final List<Method> start = new ArrayList<>(), stop = new ArrayList<>(), changed = new ArrayList<>(),
				observers = new ArrayList<>(), schedules = new ArrayList<>();
		boolean shortLived;
	}

	private Meta meta(Class<?> type) {
		Meta meta = metas.get(type);
		if (meta != null)
			return meta;
		classes();
		meta = new Meta();
		meta.shortLived = type.isAnnotationPresent(ShortLived.class);
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.isAnnotationPresent(In.class)) {
					meta.in.add(f);
				} else if (f.isAnnotationPresent(Property.class)) {
					meta.properties.add(f);
					meta.names.add(f.getAnnotation(Property.class).value());
				} else {
					for (Annotation a : f.getAnnotations()) {
						if (valueProviders.containsKey(a.annotationType()))
							meta.provided.put(f, a);
					}
					if (!meta.provided.containsKey(f))
						continue;
				}
				f.setAccessible(true);
			}
		}
		for (Method m : type.getMethods()) {
			if (m.isBridge() || m.getDeclaringClass() == Object.class)
				continue;
			add(m, Start.class, meta.start);
			add(m, Stop.class, meta.stop);
			add(m, PropertyChanged.class, meta.changed);
			add(m, Observer.class, meta.observers);
			add(m, Schedule.class, meta.schedules);
		}
		if (metas.putIfAbsent(type, meta) == null) {
			for (Field f : meta.properties)
				propertyListeners.forEach(l -> l.accept(f));
		}
		return metas.get(type);
	}

	private static void add(Method m, Class<? extends Annotation> annotation, List<Method> list) {
		if (m.isAnnotationPresent(annotation)) {
			m.setAccessible(true);
			list.add(m);
		}
	}

	private static boolean superAnnotated(Class<?> c, Class<? extends Annotation> annotation) {
		for (Class<?> i : c.getInterfaces())
			if (i.isAnnotationPresent(annotation) || superAnnotated(i, annotation))
				return true;
		return c.getSuperclass() != null && superAnnotated(c.getSuperclass(), annotation);
	}

	private static boolean hasMember(Class<?> c, Class<? extends Annotation> annotation) {
		try {
			for (Field f : c.getDeclaredFields()) {
				if (f.isAnnotationPresent(annotation))
					return true;
			}
			for (Method m : c.getDeclaredMethods()) {
				if (m.isAnnotationPresent(annotation))
					return true;
			}
		} catch (LinkageError e) {
			log.debug("Cannot read the members of {}: {}", c.getName(), e.toString());
		}
		return false;
	}

	private static Set<String> roles(String csv) {
		if (csv == null)
			return null;
		Set<String> set = new HashSet<>();
		for (String role : csv.split(",")) {
			if (!role.trim().isEmpty())
				set.add(role.trim());
		}
		return set.isEmpty() || set.contains("*") ? null : set;
	}

	/* ---------- classpath scan ---------- */

	private List<Class<?>> classes() {
		if (classes == null) {
			synchronized (Kernel.class) {
				if (classes == null) {
					roles = roles(System.getProperty("startup.roles"));
					List<Class<?>> list = new CopyOnWriteArrayList<>(scan());
					list.forEach(this::scanned);
					classes = list;
				}
			}
		}
		return classes;
	}

	private void scanned(Class<?> c) {
		Provides provides = c.getAnnotation(Provides.class);
		if (provides != null)
			valueProviders.put(provides.value(), c);
	}

	/**
	 * The classes under the package above the kernel's, in the directories and jars of the
	 * classpath; anonymous classes and those that cannot be loaded are left out.
	 */
	private static List<Class<?>> scan() {
		long time = System.currentTimeMillis();
		String pkg = Kernel.class.getPackage().getName();
		pkg = pkg.substring(0, pkg.lastIndexOf('.'));
		String path = pkg.replace('.', '/');
		ClassLoader loader = Kernel.class.getClassLoader();
		Set<String> names = new TreeSet<>();
		try {
			for (URL url : Collections.list(loader.getResources(path))) {
				if ("file".equals(url.getProtocol())) {
					Path root = Paths.get(url.toURI());
					try (Stream<Path> files = Files.walk(root)) {
						String prefix = pkg;
						files.map(p -> root.relativize(p).toString()).filter(p -> p.endsWith(".class"))
								.forEach(p -> names.add(prefix + "." + p.replace(File.separatorChar, '.')));
					}
				} else if ("jar".equals(url.getProtocol())) {
					JarURLConnection con = (JarURLConnection) url.openConnection();
					con.setUseCaches(false);
					try (JarFile jar = con.getJarFile()) {
						for (JarEntry e : Collections.list(jar.entries())) {
							if (e.getName().startsWith(path + "/") && e.getName().endsWith(".class"))
								names.add(e.getName().replace('/', '.'));
						}
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot scan the classpath for " + path, e);
		}
		List<Class<?>> list = new ArrayList<>();
		for (String name : names) {
			name = name.substring(0, name.length() - ".class".length());
			if (name.matches(".*\\$\\d.*") || name.endsWith("package-info") || name.endsWith("module-info"))
				continue;
			try {
				list.add(Class.forName(name, false, loader));
			} catch (Throwable e) {
				log.debug("Skipping {}: {}", name, e.toString());
			}
		}
		log.info("Found {} classes in {} ms", list.size(), System.currentTimeMillis() - time);
		return list;
	}
}
