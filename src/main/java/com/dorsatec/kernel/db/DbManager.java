/*
 * Declares the persistence service: entity CRUD, paged and filtered listing, HQL, native SQL and
 * Criteria queries, transaction control with commit and error callbacks, cache eviction,
 * database-type checks and DAO lookup. Only the two static helpers have bodies here, and both pass
 * the call on to Tx.
 */
package com.dorsatec.kernel.db;

import com.dorsatec.kernel.db.dao.DAO;
import com.dorsatec.kernel.db.filter.SqlFilter;
import com.dorsatec.kernel.db.replication.ReplicatedTable;
import com.dorsatec.kernel.service.ServiceInterface;
import com.dorsatec.utils.Handler;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.db.SQL;

import java.io.Serializable;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.hibernate.Criteria;
import org.hibernate.LockMode;

@ServiceInterface
public interface DbManager {

	static <T> Consumer<T> wrap(Consumer<T> consumer) {
		// Returns whatever Tx.wrap returns for the consumer; any transaction handling happens
		// inside Tx.
		return Tx.wrap(consumer);
	}

	static void run(Consumer<DbManager> consumer) {
		// Passes the consumer to Tx.run, which decides which DbManager the consumer receives.
		Tx.run(consumer);
	}
	
	<T> List<T> list(Class<T> type);

	<T> List<T> list(Class<T> type, int first, int max, String sortField, String sortOrder);

	<T> List<T> list(Class<T> type, int first, int max);

	/**
	 * Together with insert, update and delete, this writes a single entity.
	 */
	void insertOrUpdate(Object entity);

	long count(Class type);

	void setIsolationLevel(int level);

	int getIsolationLevel();

	/**
	 * load and find both fetch an entity by its identifier, with the entity class given first.
	 */
	public abstract <T> T load(Class<T> clazz, Serializable objectId);

	<T> T resolve(Class<T> type, Object condition);

	public abstract <T> T find(Class<T> entityType, Serializable objectId);

	void flush();

	void insert(Object vo);

	void delete(Object entity);

	void delete(Class type, Object id);

	/**
	 * Runs an HQL statement with the given parameters and returns an int count.
	 */
	public abstract int execute(String hql, Object... params);

	/**
	 * Marked deprecated, as are queryNative and firstResultNative.
	 */
	@Deprecated
	public abstract int executeNative(String sql, Object... params);

	<T> T firstResult(Class<T> type, String hql, Object... params);

	void update(Object vo);

	public abstract Connection connection();

	public abstract int updateSql(String table, Map<String, String> fields, String where);

	public abstract <T> List<T> query(Class<T> type, String hql, Object... params);

	void lock(Object entity, LockMode lockMode);

	public abstract boolean isMysql();
	
	public abstract boolean isMssql();

	public abstract boolean isH2();

	/**
	 * Transaction control: beginTx, commitTx, rollbackTx, flushTx and newTx change the
	 * transaction, and isTxActive reports on it.
	 */
	void beginTx();

	void commitTx();

	void addInterceptor(TransactionInterceptor interceptor);

	/**
	 * onCommit and onError register Runnables to run on commit and on error.
	 */
	void onCommit(Runnable r);
	
	void onError(Runnable r);

	void rollbackTx();

	void flushTx();

	boolean isTxActive();
	
	String statistics();

	void evict(Identifiable entity);

	void close();

	/**
	 * Paired with resolve, which turns a condition into an instance of the type.
	 */
	public abstract boolean canResolve(Class type);

	<T> T findById(Class klass, String id);
	
	Set<ReplicatedTable> getReplicatedTables();

	public abstract Class getEntity(String table);

	/**
	 * getException and setException keep an Exception on the manager.
	 */
	Exception getException();

	void setException(Exception ex);
	
	void attach(Object entity);

	Serializable getId(Object entity);

	<T extends Identifiable> T ensureConnected(T entity);

	<T> List<T> list(Class<T> type, String field, String value);

	void evict(Identifiable entity, Class type, Serializable id);

	String escape(String value);

	<T> List<T> list(Class<T> entity, int first, int max, String sortField, String sortOrder, List<SqlFilter> filters);

	@Deprecated
	public abstract <T> List<T> queryNative(Class<T> type, String sql, Object... params);

	@Deprecated
	<T> T firstResultNative(Class<T> type, String sql, Object... params);

	Criteria createCriteria(Class type);

	<T extends Identifiable> DAO<T> getDao(Class<? extends T> type);

	<T> T getDao(Class type, Class<? extends T> daoClass);

	void clearCache();

	public abstract boolean isPostreSQL();

	void evictCache(String role);

	void newTx();

	public abstract Map getNoSQLMap(String mapName);

	void replicate(Object obj);

	int insertSql(String table, Map map);

	List<Map> querySql(String sql, Object... params);

	/**
	 * Works like querySql, but the parameters come from a map keyed by name.
	 */
	List<Map> querySqlNamed(String sql, Map<String, Object> params);

	int executeSQL(String sql);
	
	int executeSQL(String sql, Object... params);

	int execute(SQL sql);

	/**
	 * Passes a Connection to the handler for work done directly through JDBC.
	 */
	void doWork(Handler<Connection> work);
	
    List<String> getColumnNames(String table);

    int executeStandalone(String hql, Object... params);

    public abstract void evictOnCommit(Identifiable entity);

	public abstract String escapeColumn(String column);

}
