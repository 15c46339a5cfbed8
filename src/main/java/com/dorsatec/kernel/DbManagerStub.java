/*
 * Stands in for the database manager with methods that mostly do nothing or return empty lists,
 * zero, false or null. The parts with behaviour are a per-class lookup table, filled by
 * addResolveTo and read by resolve, and a small transaction model. beginTx takes a connection from
 * a registered DataSource, onCommit queues callbacks, and commitTx runs and clears them. Both
 * commitTx and rollbackTx close the connection. isTxActive reports whether a connection is held,
 * and getNoSQLMap reuses that connection or opens one on demand.
 */
package com.dorsatec.kernel;

import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.TransactionInterceptor;
import com.dorsatec.kernel.db.dao.DAO;
import com.dorsatec.kernel.db.filter.SqlFilter;
import com.dorsatec.kernel.db.replication.ReplicatedTable;
import com.dorsatec.utils.Handler;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.Provider;
import com.dorsatec.utils.SQLUtils;
import com.dorsatec.utils.db.NoSQLMap;
import com.dorsatec.utils.db.SQL;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.LockModeType;
import javax.sql.DataSource;

import org.hibernate.Criteria;
import org.hibernate.LockMode;

public class DbManagerStub implements DbManager {

	/**
	 * Maps an entity class to its own table from lookup key to resolved object, one inner map per
	 * class.
	 */
	private Map<Class, Map> resolvers = new HashMap<>();
	private Connection connection;
	/**
	 * Callbacks queued by onCommit; commitTx runs them in insertion order and rollbackTx drops
	 * them.
	 */
	private List<Runnable> syncs = new ArrayList<>();

	@Override
	public <T> List<T> list(Class<T> clazz) {
		return Collections.emptyList();
	}

	@Override
	public <T> List<T> list(Class<T> clazz, int start, int end, String orderBy, String orderDir) {
		return Collections.emptyList();
	}

	@Override
	public <T> List<T> list(Class<T> clazz, int start, int end) {
		return Collections.emptyList();
	}

	@Override
	public void insertOrUpdate(Object o) {
		// empty implementation
	}

	@Override
	public long count(Class clazz) {
		return 0;
	}

	@Override
	public void setIsolationLevel(int level) {
		// empty implementation
	}

	@Override
	public int getIsolationLevel() {
		return 0;
	}

	public void start() {
		// empty implementation
	}

	public void stop() {
		// empty implementation
	}

	@Override
	public <T> T load(Class<T> clazz, Serializable pk) {
		return null;
	}

	@Override
	public <T> T resolve(Class<T> clazz, Object obj) {
		// Expects addResolveTo to have registered clazz first; a key missing from that class's
		// table returns null.
		return (T) resolvers.get(clazz).get(obj);
	}

	public void addResolveTo(Class clz, Object lookup, Object resolveTo) {
		// Creates the class's table on first use; a repeated lookup key replaces the earlier
		// resolveTo.
		if (resolvers.get(clz) == null)
			resolvers.put(clz, new HashMap());
		resolvers.get(clz).put(lookup, resolveTo);
	}

	@Override
	public <T> T find(Class<T> clazz, Serializable pk) {
		return null;
	}

	@Override
	public void flush() {
		// empty implementation
	}

	@Override
	public void insert(Object o) {
		// empty implementation
	}

	@Override
	public void delete(Object o) {
		// empty implementation
	}

	@Override
	public void delete(Class clazz, Object pk) {
		// empty implementation
	}

	@Override
	public int execute(String query, Object... params) {
		return 0;
	}

	@Override
	@Deprecated
	public int executeNative(String sql, Object... params) {
		return 0;
	}

	@Override
	public <T> T firstResult(Class<T> clazz, String query, Object... params) {
		return null;
	}

	@Override
	public void update(Object entity) {
		// empty implementation
	}

	@Override
	public Connection connection() {
		return null;
	}

	@Override
	public int updateSql(String table, Map<String, String> fields, String where) {
		return 0;
	}

	@Override
	public <T> List<T> query(Class<T> clazz, String sql, Object... params) {
		return Collections.emptyList();
	}

	@Override
	public void lock(Object entity, LockMode lockMode) {
		// empty implementation
	}

	public void lock(Object entity, LockModeType lockMode) {
		// empty implementation
	}

	@Override
	public boolean isMysql() {
		return false;
	}

	@Override
	public boolean isMssql() {
		return false;
	}

	@Override
	public boolean isH2() {
		return false;
	}

	@Override
	public void beginTx() {
		// With no DataSource registered the connection stays null, so isTxActive reports false; a
		// failing getConnection is rethrown unchecked.
		DataSource ds = Kernel.safeGet(DataSource.class);
		try {
			connection = ds == null ? null : ds.getConnection();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void commitTx() {
		// Callbacks run before the connection is closed; if one throws, the rest are skipped and
		// syncs and connection are left as they were.
		for (Runnable cmd : syncs) {
			cmd.run();
		}
		syncs.clear();
		SQLUtils.closeQuietly(connection);
		connection = null;
	}

	@Override
	public void addInterceptor(TransactionInterceptor cmd) {
		// empty implementation
	}

	@Override
	public void onCommit(Runnable cmd) {
		syncs.add(cmd);
	}

	@Override
	public void onError(Runnable cmd) {
		// empty implementation
	}

	@Override
	public void rollbackTx() {
		// Discards queued commit callbacks without running them.
		syncs.clear();
		SQLUtils.closeQuietly(connection);
		connection = null;
	}

	@Override
	public void flushTx() {
		// empty implementation
	}

	@Override
	public boolean isTxActive() {
		// Transaction state is only whether a connection is held, so it turns true after beginTx
		// only if a DataSource supplied one.
		return connection != null;
	}

	@Override
	public String statistics() {
		return null;
	}

	@Override
	public void evict(Identifiable entity) {
		// empty implementation
	}

	public void evict(Object entity) {
		// empty implementation
	}

	public Statement getStatement() {
		return null;
	}

	@Override
	public void close() {
		// empty implementation
	}

	@Override
	public boolean canResolve(Class clazz) {
		return false;
	}

	@Override
	public <T> T findById(Class clazz, String id) {
		return null;
	}

	@Override
	public Set<ReplicatedTable> getReplicatedTables() {
		return null;
	}

	public Set<String> getAllReplicatedTableNames() {
		return null;
	}

	@Override
	public Class getEntity(String table) {
		return null;
	}

	@Override
	public Exception getException() {
		return null;
	}

	@Override
	public void setException(Exception e) {
		// empty implementation
	}

	@Override
	public void attach(Object entity) {
		// empty implementation
	}

	@Override
	public Serializable getId(Object entity) {
		return null;
	}

	@Override
	public <T extends Identifiable> T ensureConnected(T entity) {
		// Returns the given entity unchanged.
		return entity;
	}

	@Override
	public <T> List<T> list(Class<T> clazz, String orderBy, String direction) {
		// Unlike the other list overloads, this one and the filtered overload return null rather
		// than an empty list.
		return null;
	}

	@Override
	public void evict(Identifiable entity, Class clazz, Serializable id) {
		// empty implementation
	}

	@Override public String escape(String str) {
		return null;
	}

	@Override
	public <T> List<T> list(Class<T> clazz, int start, int end, String orderBy, String orderDir, List<SqlFilter> filters) {
		return null;
	}

	@Override
	@Deprecated
	public <T> List<T> queryNative(Class<T> clazz, String sql, Object... params) {
		return null;
	}

	@Override
	@Deprecated
	public <T> T firstResultNative(Class<T> clazz, String sql, Object... params) {
		return null;
	}

	@Override
	public Criteria createCriteria(Class clazz) {
		return null;
	}

	@Override
	public <T extends Identifiable> DAO<T> getDao(Class<? extends T> clz) {
		return null;
	}

	@Override
	public <T> T getDao(Class clz, Class<? extends T> daoInterface) {
		return null;
	}

	@Override
	public void clearCache() {
		// empty implementation
	}

	@Override
	public boolean isPostreSQL() {
		return false;
	}

	@Override
	public void evictCache(String name) {
		// empty implementation
	}

	@Override
	public void newTx() {
		// Runs pending commit callbacks and releases the connection before taking a new one.
		commitTx();
		beginTx();
	}

	@Override
	public Map getNoSQLMap(String prefix) {
		// The provider opens a connection lazily through Kernel.get and stores it in the shared
		// field, so a later commitTx or rollbackTx closes it.
		return new NoSQLMap(new Provider<Connection>() {

			@Override
			public Connection get() {
				try {
					if (connection == null) {
						connection = Kernel.get(DataSource.class).getConnection();
					}
					return connection;
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
		}, prefix);
	}

	@Override
	public void replicate(Object o) {
		// empty implementation
	}

	@Override
	public int insertSql(String table, Map map) {
		return 0;
	}

	@Override
	public List<Map> querySql(String sql, Object... params) {
		return null;
	}

	@Override
	public List<Map> querySqlNamed(String sql, Map<String, Object> params) {
		return null;
	}

	@Override
	public int executeSQL(String sql) {
		return 0;
	}

	@Override
	public int executeSQL(String sql, Object... arguments) {
		return 0;
	}

	@Override
	public int execute(SQL sql) {
		return 0;
	}

	@Override
	public void doWork(Handler<Connection> handler) {
		// empty implementation
	}

	@Override
	public List<String> getColumnNames(String table) {
		return null;
	}

	@Override
	public int executeStandalone(String query, Object... params) {
		return 0;
	}

	@Override
	public void evictOnCommit(Identifiable object) {
		// empty implementation
	}

	@Override
	public String escapeColumn(String col) {
		return null;
	}
}
