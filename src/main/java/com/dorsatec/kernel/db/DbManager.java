package com.dorsatec.kernel.db;

import com.dorsatec.kernel.db.dao.DAO;
import com.dorsatec.utils.Identifiable;

import java.io.Serializable;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.LockMode;

/**
 * The database of the current thread: each thread has its own transaction, each transaction its own Hibernate
 * session. The first call that needs one opens the session and begins the transaction; commitTx and rollbackTx end
 * both. Named HQL parameters are passed as alternating name, value pairs. Lookups return null when nothing is found.
 */
public interface DbManager {

	<T> T load(Class<T> type, Serializable id);

	<T> T find(Class<T> type, Serializable id);

	<T> T findById(Class<T> type, String id);

	/** Looks up by natural key (id, name, path, ...) through the @ResolverFor resolver of the type, else the DefaultResolver. */
	<T> T resolve(Class<T> type, Object key);

	boolean canResolve(Class<?> type);

	<T> List<T> list(Class<T> type);

	<T> List<T> query(Class<T> type, String hql, Object... params);

	<T> T firstResult(Class<T> type, String hql, Object... params);

	/** Native SQL; params are pairs of 0-based position and value. */
	<T> T firstResultNative(Class<T> type, String sql, Object... params);

	/** Native SQL with positional ? parameters; one map per row, keyed by column label. */
	List<Map> querySql(String sql, Object... params);

	/** Native SQL with :name parameters taken from the map. */
	List<Map> querySqlNamed(String sql, Map params);

	Criteria createCriteria(Class<?> type);

	void insert(Object entity);

	void update(Object entity);

	void delete(Object entity);

	void delete(Class<?> type, Serializable id);

	/** HQL update/delete; returns the number of rows changed. */
	int execute(String hql, Object... params);

	/** Native SQL with positional ? parameters; returns the number of rows changed. */
	int executeSQL(String sql, Object... params);

	/** HQL update/delete in a session and transaction of its own, committed at once. */
	void executeStandalone(String hql, Object... params);

	void updateSql(String table, Map<String, String> columns, String where);

	void lock(Object entity, LockMode mode);

	void flush();

	/** The instance of this thread's session for the entity (the entity itself when it belongs to it). */
	<T> T ensureConnected(T entity);

	void evict(Object entity);

	void evictOnCommit(Object entity);

	void evictCache(String cacheRegion);

	void clearCache();

	void beginTx();

	void commitTx();

	void rollbackTx();

	boolean isTxActive();

	/** a transaction begun with beginTx, which its unit of work commits; one that a lookup opened is not */
	boolean isTxExplicit();

	/** Commits the current transaction and begins a new one. */
	void newTx();

	/** Ends the thread's session; a transaction still open is rolled back. */
	void close();

	/** Runs after the current transaction commits (at once when there is none). */
	void onCommit(Runnable runnable);

	/** Runs after the current transaction rolls back. */
	void onError(Runnable runnable);

	void addInterceptor(TransactionInterceptor interceptor);

	<T extends Identifiable> DAO<T> getDao(Class<T> entity);

	<D> D getDao(Class<?> entity, Class<D> daoType);

	boolean isMysql();

	boolean isMssql();

	boolean isPostreSQL();

	/** Escapes a value for use inside a quoted SQL string literal. */
	String escape(String value);

	String escapeColumn(String column);

	List<String> getColumnNames(String table);

	/** The JDBC connection of the current transaction. */
	Connection connection();
}
