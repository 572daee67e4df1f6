/*
 * Gives each thread its own Hibernate session and transaction, held in a thread-local Context.
 * Every lookup or write goes through session(), which opens the session and begins a transaction
 * on first use. beginTx does the same and marks the transaction explicit. commitTx and rollbackTx
 * both end in end(), which closes the session, runs the hooks queued for that outcome, then
 * commits whatever the hooks did. Native SQL runs on the same JDBC connection as the session,
 * after a flush. Resolvers are looked up by the @ResolverFor classes recorded at start and cached
 * per type.
 */
package com.dorsatec.kernel.db;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.dao.DAO;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.kernel.monitoring.Health;
import com.dorsatec.kernel.monitoring.HealthCheck;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.kernel.service.Stop;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.SQLUtils;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.persistence.Entity;
import javax.sql.DataSource;

import org.hibernate.Criteria;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.MappingException;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.proxy.HibernateProxyHelper;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.service.UnknownUnwrapTypeException;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hibernate over the pool of the SystemPropertyDbConfig, a session per transaction and a transaction per thread: the
 * first call that needs one opens a session and begins its transaction; commitTx and rollbackTx end both, so the
 * entities read in it are detached afterwards (ensureConnected gives this session's copy of one).
 */
@Service
@AutoStart(role = "db", priority = -50)
public class DbManagerImpl implements DbManager {
	private static final Logger log = LoggerFactory.getLogger(DbManagerImpl.class);

	private AbstractDbConfig config;
	private SessionFactory factory;
	/**
	 * Interceptors are told of every begin and commit; the copy-on-write list lets one thread add
	 * while others iterate.
	 */
	private final List<TransactionInterceptor> interceptors = new CopyOnWriteArrayList<>();
	/**
	 * Created lazily on each thread's first get; close() removes it so the thread keeps no
	 * session.
	 */
	private final ThreadLocal<Context> context = ThreadLocal.withInitial(Context::new);
	private final Map<Class<?>, Class<?>> resolverTypes = new ConcurrentHashMap<>();
	/**
	 * Cache of the resolver chosen for each exact type asked for, including DefaultResolver
	 * fallbacks.
	 */
	private final Map<Class<?>, Resolver<?>> resolvers = new ConcurrentHashMap<>();

	/** The session and transaction of one thread, and the work waiting on the end of the transaction. */
	private static class Context {
		Session session;
		Transaction tx;
		/** begun by beginTx (a unit of work that commits it), not by a read or write that found none */
		boolean explicit;
		List<Runnable> onCommit = new ArrayList<>();
		List<Runnable> onError = new ArrayList<>();
		/**
		 * Identity-based, so equal but distinct instances are all kept and each is evicted from
		 * the second-level cache at commit.
		 */
		Set<Object> evict = Collections.newSetFromMap(new IdentityHashMap<>());
	}

	@Start
	public void start() {
		// The anonymous subclass makes any close of the pool first roll back and end the calling
		// thread's transaction, whose connection is about to go.
		config = new SystemPropertyDbConfig() {
			// the pool's connections go, this thread's among them (DbService.restore): end its transaction first
			public void close() {
				rollbackTx();
				super.close();
			}
		};
		Kernel.bind(DbConfig.class).toSingleton(config);
		// a view of the config's current pool, so that those holding it outlive a close and open
		Kernel.bind(DataSource.class).toSingleton((DataSource) Proxy.newProxyInstance(DataSource.class.getClassLoader(),
				new Class<?>[] { DataSource.class }, (proxy, m, args) -> {
					try {
						// Every call is forwarded to whatever pool the config holds at that
						// moment, so a reference taken before a close and open still reaches the
						// new pool.
						return m.invoke(config.getDataSource(), args);
					} catch (InvocationTargetException e) {
						// Rethrows the target's own exception (e.g. SQLException) instead of the
						// reflection wrapper.
						throw e.getCause();
					}
				}));

		Configuration cfg = new Configuration();
		// Any type other than mssql or postgresql, mysql included, gets the MariaDB dialect.
		cfg.setProperty(AvailableSettings.DIALECT, config.isMssql() ? "org.hibernate.dialect.SQLServer2012Dialect"
				: config.isPostgresql() ? "org.hibernate.dialect.PostgreSQL95Dialect" : "org.hibernate.dialect.MariaDB106Dialect");
		cfg.setProperty(AvailableSettings.USE_NEW_ID_GENERATOR_MAPPINGS, "false");
		// Passed as an object rather than a class name, so Hibernate uses this instance and its
		// tie to the config.
		cfg.getProperties().put(AvailableSettings.CONNECTION_PROVIDER, new PoolConnectionProvider());
		for (Class<?> entity : Kernel.instance().usesAnnotation(Entity.class)) {
			cfg.addAnnotatedClass(entity);
		}
		factory = cfg.buildSessionFactory();

		// A resolver may list several types; when two resolvers claim the same type, the one
		// iterated last wins.
		for (Class<?> resolver : Kernel.instance().usesAnnotation(ResolverFor.class)) {
			for (Class<?> type : resolver.getAnnotation(ResolverFor.class).value()) {
				resolverTypes.put(type, resolver);
			}
		}
		log.info("Database {} ({}) opened with {} entities", config.getDb(), config.getType(), factory.getMetamodel().getEntities().size());
	}

	@Stop
	public void stop() {
		if (factory != null) {
			factory.close();
		}
		// After the factory is closed, this runs the overridden close: rollback on the calling
		// thread, then the pool is shut.
		config.close();
	}

	public HealthCheck getHealthCheck() {
		return new HealthCheck() {
			@Override
			public Health check() {
				long start = System.currentTimeMillis();
				// Borrows a pooled connection and times a SELECT 1; any failure, including no
				// pool, becomes a bad result carrying its message.
				try (Connection con = config.getDataSource().getConnection(); Statement st = con.createStatement()) {
					st.execute("SELECT 1");
					return Health.good("Database", config.getType() + " " + config.getDb() + " answered in " + (System.currentTimeMillis() - start) + "ms");
				} catch (Exception e) {
					return Health.bad("Database", e.getMessage());
				}
			}
		};
	}

	/** Hands Hibernate the connections of the config's current pool, so the pool can be closed and opened again. */
	private class PoolConnectionProvider implements ConnectionProvider {
		public Connection getConnection() throws SQLException {
			return config.getDataSource().getConnection();
		}

		public void closeConnection(Connection con) throws SQLException {
			con.close();
		}

		public boolean supportsAggressiveRelease() {
			return false;
		}

		public boolean isUnwrappableAs(Class type) {
			return false;
		}

		public <T> T unwrap(Class<T> type) {
			throw new UnknownUnwrapTypeException(type);
		}
	}

	/* ---------- session and transaction of the thread ---------- */

	private Session session() {
		// After commitTx or rollbackTx the context holds no session or transaction, so the next
		// call here opens both afresh.
		Context c = context.get();
		if (c.session == null || !c.session.isOpen()) {
			c.session = factory.openSession();
		}
		if (c.tx == null || !c.tx.isActive()) {
			c.tx = c.session.beginTransaction();
			// A transaction opened by a read or write is implicit; beginTx sets the flag
			// afterwards, and only while the transaction lives.
			c.explicit = false;
			interceptors.forEach(TransactionInterceptor::beginTx);
		}
		return c.session;
	}

	public void beginTx() {
		session();
		context.get().explicit = true;
	}

	public boolean isTxActive() {
		Context c = context.get();
		return c.tx != null && c.tx.isActive();
	}

	public boolean isTxExplicit() {
		// The flag is stale once the transaction ends, so it counts only while the transaction is
		// active.
		return isTxActive() && context.get().explicit;
	}

	public void commitTx() {
		if (!isTxActive()) {
			return;
		}
		Context c = context.get();
		try {
			// Interceptors run before the flush, so changes they make to entities are still
			// written in this transaction.
			interceptors.forEach(TransactionInterceptor::commitTx);
			c.session.flush();
			c.tx.commit();
		} catch (RuntimeException e) {
			// A failed flush or commit still ends the context through rollbackTx, running the
			// onError hooks, before the error reaches the caller.
			rollbackTx();
			throw e;
		}
		// Transient entities (null id) are skipped; the proxy's class is taken without loading it,
		// to name the cache entry.
		for (Object entity : c.evict) {
			Object id = factory.getPersistenceUnitUtil().getIdentifier(entity);
			if (id != null) {
				factory.getCache().evictEntityData(HibernateProxyHelper.getClassWithoutInitializingProxy(entity), (Serializable) id);
			}
		}
		end(c, c.onCommit);
	}

	public void rollbackTx() {
		Context c = context.get();
		try {
			if (isTxActive()) {
				c.tx.rollback();
			}
		} catch (RuntimeException e) {
			log.warn("Rollback failed", e);
		}
		end(c, c.onError);
	}

	/** Closes the session of the ended transaction, then runs the hooks and commits what they did in the database. */
	private void end(Context c, List<Runnable> hooks) {
		closeSession(c);
		c.evict.clear();
		// Both lists are emptied before any hook runs, so a hook that queues another sees no
		// transaction and runs it at once.
		List<Runnable> list = new ArrayList<>(hooks);
		c.onCommit.clear();
		c.onError.clear();
		for (Runnable hook : list) {
			// A failing hook is logged and the rest still run.
			try {
				hook.run();
			} catch (RuntimeException e) {
				log.error("Transaction hook failed: " + hook, e);
			}
		}
		// A hook that touched the database opened a new implicit transaction through session();
		// this commits it. With none open it returns at once.
		commitTx();
	}

	/** Commits and begins the next transaction, of the same unit of work as this one (or of none). */
	public void newTx() {
		// Keeps the explicit flag, so a unit of work from TxTemplate still owns and commits the
		// new transaction.
		boolean explicit = isTxExplicit();
		commitTx();
		session();
		context.get().explicit = explicit;
	}

	public void close() {
		if (isTxActive()) {
			rollbackTx();
		}
		closeSession(context.get());
		// Drops the Context itself, queued hooks and evictions included.
		context.remove();
	}

	private void closeSession(Context c) {
		c.tx = null;
		if (c.session != null && c.session.isOpen()) {
			c.session.close();
		}
		c.session = null;
	}

	public void onCommit(Runnable runnable) {
		if (isTxActive()) {
			context.get().onCommit.add(runnable);
		} else {
			// With no transaction there is nothing to wait for, so the work runs now.
			runnable.run();
		}
	}

	public void onError(Runnable runnable) {
		if (isTxActive()) {
			// Without a transaction nothing can roll back, so the hook is dropped.
			context.get().onError.add(runnable);
		}
	}

	public void addInterceptor(TransactionInterceptor interceptor) {
		interceptors.add(interceptor);
	}

	/* ---------- lookups ---------- */

	public <T> T load(Class<T> type, Serializable id) {
		return find(type, id);
	}

	public <T> T find(Class<T> type, Serializable id) {
		// The id is converted to the mapped identifier type, e.g. "42" becomes 42L for a Long id;
		// "abc" converts to null, so null is returned with no query.
		Object key = id == null ? null : DefaultResolver.convert(id, persister(type).getIdentifierType().getReturnedClass());
		return key == null ? null : session().get(type, (Serializable) key);
	}

	public <T> T findById(Class<T> type, String id) {
		// persister throws for non-entities, so this check makes findById return null instead.
		return isEntity(type) ? find(type, id) : null;
	}

	public <T> T resolve(Class<T> type, Object key) {
		return key == null ? null : (T) resolver(type).resolve(key);
	}

	private Resolver<?> resolver(Class<?> type) {
		Resolver<?> resolver = resolvers.get(type);
		if (resolver == null) {
			// Walks up the superclasses: for B extends A with a resolver registered for A only, B
			// uses A's resolver.
			for (Class<?> c = type; c != null && resolver == null; c = c.getSuperclass()) {
				if (resolverTypes.containsKey(c)) {
					resolver = (Resolver<?>) Kernel.get(resolverTypes.get(c));
				}
			}
			// putIfAbsent then get, so threads racing on the same type all end up with one shared
			// instance.
			resolvers.putIfAbsent(type, resolver != null ? resolver : new DefaultResolver(type));
			resolver = resolvers.get(type);
		}
		return resolver;
	}

	public boolean canResolve(Class<?> type) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			if (resolverTypes.containsKey(c)) {
				return true;
			}
		}
		return type.isEnum() || isEntity(type);
	}

	boolean isEntity(Class<?> type) {
		try {
			// entityPersister throws MappingException for a class Hibernate does not map; that
			// exception is the answer here.
			persister(type);
			return true;
		} catch (MappingException e) {
			return false;
		}
	}

	boolean hasProperty(Class<?> type, String property) {
		return Arrays.asList(persister(type).getPropertyNames()).contains(property);
	}

	private EntityPersister persister(Class<?> type) {
		return ((SessionFactoryImplementor) factory).getMetamodel().entityPersister(type);
	}

	public <T> List<T> list(Class<T> type) {
		return session().createQuery("FROM " + type.getName()).list();
	}

	public <T> List<T> query(Class<T> type, String hql, Object... params) {
		return bind(session().createQuery(hql), params).list();
	}

	public <T> T firstResult(Class<T> type, String hql, Object... params) {
		List<T> list = bind(session().createQuery(hql), params).setMaxResults(1).list();
		return list.isEmpty() ? null : list.get(0);
	}

	private <Q extends Query> Q bind(Q query, Object[] params) {
		// Pairs are read as name, value; a trailing unpaired element is ignored. A Collection or
		// array binds a list, e.g. "ids", List.of(1, 2) for IN (:ids).
		for (int i = 0; params != null && i + 1 < params.length; i += 2) {
			String name = (String) params[i];
			Object value = params[i + 1];
			if (value instanceof Collection) {
				query.setParameterList(name, (Collection) value);
			} else if (value instanceof Object[]) {
				query.setParameterList(name, (Object[]) value);
			} else {
				query.setParameter(name, value);
			}
		}
		return query;
	}

	public Criteria createCriteria(Class<?> type) {
		return session().createCriteria(type);
	}

	/* ---------- native SQL, run on the connection of the thread's transaction ---------- */

	public <T> T firstResultNative(Class<T> type, String sql, Object... params) {
		// Pairs are (position, value), e.g. 1, "b", 0, "a" gives ["a", "b"]; each position must be
		// below the number of pairs.
		Object[] values = new Object[params.length / 2];
		for (int i = 0; i + 1 < params.length; i += 2) {
			values[((Number) params[i]).intValue()] = params[i + 1];
		}
		List<Map> rows = querySql(sql, values);
		if (rows.isEmpty()) {
			return null;
		}
		// Only the first value the first row's map iterates is used, converted to the requested
		// type.
		return (T) DefaultResolver.convert(rows.get(0).values().iterator().next(), type);
	}

	public List<Map> querySql(String sql, Object... params) {
		Session session = session();
		// Flushing first lets the SQL, on the session's own connection, see changes Hibernate
		// still holds in memory.
		session.flush();
		return session.doReturningWork(con -> SQLUtils.query(con, sql, params));
	}

	public List<Map> querySqlNamed(String sql, Map params) {
		NativeQuery query = session().createNativeQuery(sql);
		// Only names found in the SQL are bound, each from the map entry of that name; rows come
		// back as maps keyed by alias.
		for (Object name : query.getParameterMetadata().getNamedParameterNames()) {
			query.setParameter((String) name, params.get(name));
		}
		return query.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE).list();
	}

	public int executeSQL(String sql, Object... params) {
		Session session = session();
		session.flush();
		return session.doReturningWork(con -> {
			try (PreparedStatement ps = SQLUtils.prepare(con, sql, params)) {
				return ps.executeUpdate();
			}
		});
	}

	public void updateSql(String table, Map<String, String> columns, String where) {
		List<String> names = new ArrayList<>(columns.keySet());
		// Column names are escaped and values bound in the same order as names; table and where go
		// into the SQL as given. With a = 1 on MySQL: UPDATE t SET `a` = ? WHERE ....
		String set = names.stream().map(name -> escapeColumn(name) + " = ?").collect(Collectors.joining(", "));
		executeSQL("UPDATE " + table + " SET " + set + " WHERE " + where, names.stream().map(columns::get).toArray());
	}

	public List<String> getColumnNames(String table) {
		return session().doReturningWork(con -> {
			List<String> names = new ArrayList<>();
			try (ResultSet rs = con.getMetaData().getColumns(con.getCatalog(), null, table, null)) {
				while (rs.next()) {
					names.add(rs.getString("COLUMN_NAME"));
				}
			}
			return names;
		});
	}

	public Connection connection() {
		// The connection belongs to the current session and is handed back when the transaction
		// ends, so it must not be kept past it.
		return session().doReturningWork(con -> con);
	}

	/* ---------- writes ---------- */

	public void insert(Object entity) {
		session().save(entity);
	}

	public void update(Object entity) {
		Session session = session();
		// An instance already in this session needs nothing: its changes are flushed at commit.
		if (session.contains(entity)) {
			return;
		}
		try {
			session.update(entity);
		} catch (NonUniqueObjectException e) {
			// another instance of the row belongs to this session already
			session.merge(entity);
		}
	}

	public void delete(Object entity) {
		// Deletes through this session's instance, so a detached copy from an ended transaction
		// can be passed.
		Object managed = ensureConnected(entity);
		if (managed != null) {
			session().delete(managed);
		}
	}

	public void delete(Class<?> type, Serializable id) {
		Object entity = find(type, id);
		if (entity != null) {
			session().delete(entity);
		}
	}

	public int execute(String hql, Object... params) {
		return bind(session().createQuery(hql), params).executeUpdate();
	}

	public void executeStandalone(String hql, Object... params) {
		// A separate session and transaction: committed or rolled back here, whatever happens
		// later to the thread's own transaction.
		try (Session session = factory.openSession()) {
			Transaction tx = session.beginTransaction();
			try {
				bind(session.createQuery(hql), params).executeUpdate();
				tx.commit();
			} catch (RuntimeException e) {
				tx.rollback();
				throw e;
			}
		}
	}

	public void lock(Object entity, LockMode mode) {
		// re-read under the lock, so the values are those of the row as locked
		session().refresh(entity, new LockOptions(mode));
	}

	public void flush() {
		session().flush();
	}

	public <T> T ensureConnected(T entity) {
		if (entity == null) {
			return null;
		}
		Session session = session();
		if (session.contains(entity)) {
			return entity;
		}
		Object id = factory.getPersistenceUnitUtil().getIdentifier(entity);
		// A transient entity (null id), or one with no row, is returned unchanged rather than as
		// null.
		T managed = id == null ? null : (T) session.get(HibernateProxyHelper.getClassWithoutInitializingProxy(entity), (Serializable) id);
		return managed != null ? managed : entity;
	}

	public void evict(Object entity) {
		// Reads the context directly so that evicting never opens a session or transaction.
		Session session = context.get().session;
		if (session != null && session.isOpen() && session.contains(entity)) {
			session.evict(entity);
		}
	}

	public void evictOnCommit(Object entity) {
		if (isTxActive()) {
			// Without a transaction it is evicted from the session now rather than from the
			// second-level cache.
			context.get().evict.add(entity);
		} else {
			evict(entity);
		}
	}

	public void evictCache(String cacheRegion) {
		factory.getCache().evictRegion(cacheRegion);
	}

	public void clearCache() {
		factory.getCache().evictAllRegions();
	}

	/* ---------- DAOs ---------- */

	public <T extends Identifiable> DAO<T> getDao(Class<T> entity) {
		return Kernel.get(DaoManager.class).getDao(entity);
	}

	public <D> D getDao(Class<?> entity, Class<D> daoType) {
		// Throws ClassCastException when the DAO the manager returns is not of daoType.
		return daoType.cast(Kernel.get(DaoManager.class).getDao(entity));
	}

	/* ---------- dialect ---------- */

	public boolean isMysql() {
		return "mysql".equals(config.getType());
	}

	public boolean isMssql() {
		return config.isMssql();
	}

	public boolean isPostreSQL() {
		return config.isPostgresql();
	}

	public String escape(String value) {
		if (value == null) {
			return null;
		}
		// Quotes are doubled on every database, e.g. O'Brien gives O''Brien; backslashes are
		// doubled only on MySQL.
		return (isMysql() ? value.replace("\\", "\\\\") : value).replace("'", "''");
	}

	public String escapeColumn(String column) {
		if (isMysql()) {
			// The closing delimiter is doubled inside it, e.g. a`b becomes `a``b`; PostgreSQL and
			// MariaDB get double quotes.
			return "`" + column.replace("`", "``") + "`";
		}
		if (isMssql()) {
			return "[" + column.replace("]", "]]") + "]";
		}
		return "\"" + column.replace("\"", "\"\"") + "\"";
	}
}
