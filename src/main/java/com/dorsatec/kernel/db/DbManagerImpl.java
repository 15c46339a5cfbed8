/*
 * Hibernate-backed database manager, started at priority 0 for the "db" role. start() builds the
 * SessionFactory from every @Entity class, records which tables replicate, and sniffs the JDBC
 * product to pick a Dialect. Each thread keeps its own Session, Transaction, onCommit and onError
 * callback lists and last exception in ThreadLocals. session() opens the session lazily, beginTx
 * sets up the transaction and callback lists, commitTx or rollbackTx runs the matching callbacks
 * and clears the transaction, and close() resets all of it. When the replication.upstream property
 * is set, HQL and SQL updates, commits, rollbacks and evictions are also published on the
 * MessageBus.
 */
package com.dorsatec.kernel.db;

import com.dorsatec.kernel.FatalException;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.dao.DAO;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.kernel.db.dao.HQL;
import com.dorsatec.kernel.db.dao.ReplicationService;
import com.dorsatec.kernel.db.filter.SqlFilter;
import com.dorsatec.kernel.db.replication.ReplicatedTable;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.monitoring.HealthCheck;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.Handler;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.Pair;
import com.dorsatec.utils.Provider;
import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.SQLUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.db.NoSQLMap;
import com.dorsatec.utils.db.SQL;
import com.dorsatec.utils.db.ShieldConnection;
import com.dorsatec.utils.db.mssql.MssqlNoSqlMap;
import com.dorsatec.utils.db.mysql.MysqlNoSQLMap;
import com.dorsatec.utils.db.postgresql.PostgresqlNoSQLMap;
import com.dorsatec.utils.sql.Dialect;
import com.dorsatec.utils.sql.MssqlDialect;
import com.dorsatec.utils.sql.MysqlDialect;
import com.dorsatec.utils.sql.PostgresqlDialect;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.Table;

import org.apache.commons.beanutils.ConvertUtils;
import org.hibernate.Criteria;
import org.hibernate.EntityMode;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.ReplicationMode;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.annotations.Cache;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.criterion.Order;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.exception.GenericJDBCException;
import org.hibernate.metadata.ClassMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoStart(priority=0, role="db")
public class DbManagerImpl implements DbManager {
    private final static Logger log = LoggerFactory.getLogger(DbManagerImpl.class);
    /**
     * Set once by start(); H2 is detected as mysql here, which is why isH2() has no flag of its
     * own.
     */
    private boolean mysql;
    private boolean mssql;
    private boolean postgresql;
    private boolean hsqldb;
    private Map<Class, String> tableNames = new ConcurrentHashMap<>();
    /**
     * Null until initResolvers or a resolve call builds it; resolve also adds DefaultResolver
     * entries on demand.
     */
    private ConcurrentHashMap<Class, Resolver> resolvers;
	private Set<ReplicatedTable> replicatedTables = Collections.synchronizedSet(new HashSet<>());
	private Map<String, Class> tableToEntities = new ConcurrentHashMap<>();
	private SessionFactory sessionFactory;
    private ThreadLocal<Session> session = new ThreadLocal<>();
    private ThreadLocal<Transaction> tx = new ThreadLocal<>();
    private ThreadLocal<List<Runnable>> onCommit = new ThreadLocal<>();
    /**
     * Shared by all threads; each interceptor sees beginTx before the Hibernate transaction opens
     * and commitTx before it commits.
     */
    private List<TransactionInterceptor> commitInterceptors = new CopyOnWriteArrayList<>();
    private ThreadLocal<List<Runnable>> onError = new ThreadLocal<>();
    /**
     * Holds what callers pass to setException; beginTx and close reset it to null.
     */
    private ThreadLocal<Exception> exception = new ThreadLocal<>();
    private Dialect dialect;
    @In
    private AbstractDbConfig config;

    // params are pairs of (name or positional index, value)
    private static void setParams(Query q, Object ... params) {
        // Entries are read two at a time, so an odd count makes params[i + 1] overflow; e.g.
        // ("id", 5, 0, "x") binds :id to 5 and positional 0 to "x".
        for (int i = 0; i < params.length; i+=2) {
            if (params[i] instanceof String) {
                // A Collection under a name is bound as a list, for IN (:names); positional
                // parameters always take a single value.
                if (params[i + 1] instanceof Collection) {
                    q.setParameterList((String) params[i], (Collection)params[i + 1]);
                } else {
                    q.setParameter((String) params[i], params[i + 1]);
                }
            } else if (params[i] instanceof Integer) {
                q.setParameter((Integer) params[i], params[i + 1]);
            } else {
                throw new RuntimeException("Unknown parameter index: " + params[i]);
            }
        }
    }

    /**
     * True when replication.upstream is non-empty; it gates every MessageBus publish below.
     */
    private boolean replicate;

	@Start
    public void start() {
        try {
            AnnotationConfiguration cfg = new AnnotationConfiguration();
            cfg.setListener("replicate", new IdPreservingReplicationEventListener());
            replicate = !Is.empty(Utils.prop("replication.upstream"));
			if (replicate) {
				// Entity changes pass through the ReplicationService interceptor only when
				// replicating.
				cfg.setInterceptor(Kernel.get(ReplicationService.class));
			}
            for (Class entity: Kernel.instance().usesAnnotation(Entity.class)) {
                log.debug("Adding annotated class {}", entity.getSimpleName());
                cfg.addAnnotatedClass(entity);
                // Runs per entity while the configuration is built, so getReplicatedTables is
                // complete once start() returns.
                checkForReplicatedTables(entity);
            }
            sessionFactory = cfg.setProperties(config.getConfig()).buildSessionFactory();
			// A stateless session is opened only to borrow a connection for product detection,
			// then both are closed.
			StatelessSession s = sessionFactory.openStatelessSession();
			Connection connection = s.connection();
			// Order matters: mysql is checked first, and hsqldb shares the MSSQL dialect in the
			// branch below.
			mysql = SQLUtils.isMySql(connection) || SQLUtils.isH2(connection);
			mssql = SQLUtils.isMsSql(connection);
			postgresql = SQLUtils.isPostgreSQL(connection);
			hsqldb = SQLUtils.isHSQLDB(connection);
            if (mysql) {
                dialect = new MysqlDialect();
            } else if (mssql || hsqldb) {
                dialect = new MssqlDialect();
            } else if (postgresql) {
				dialect = new PostgresqlDialect();
			} else {
                // Any failure here, this one included, leaves the catch wrapped in a
                // FatalException, so startup cannot continue without a dialect.
                throw new FatalException("Unsupported database");
            }
			log.info("Connected to: " + config.getUrl());
			SQLUtils.closeQuietly(connection);
			s.close();
        } catch (Exception e) {
            throw new FatalException(e);
        }
    }

	public HealthCheck getHealthCheck() {
		return config.getHealthCheck();
	}

    @Override
    public <T> List<T> list(Class<T> clazz) {
        return session().createCriteria(clazz).list();
    }

    @Override
    public <T> List<T> list(Class<T> clazz, String orderBy, String direction) {
        Criteria crit = session().createCriteria(clazz);
        // Only the exact string "ASC" sorts ascending; null, "asc" or anything else sorts
        // descending.
        crit.addOrder("ASC".equals(direction) ? Order.asc(orderBy) : Order.desc(orderBy));
        return crit.list();
    }

    @Override
    public <T> List<T> list(Class<T> clazz, int start, int end) {
        return list(clazz, start, end, null, null);
    }

	@Override
	public Map getNoSQLMap(String prefix) {
		// The provider calls connection() each time, so a map used on a thread with an open
		// session works on that session's connection.
		Provider<Connection> connectionProvider = this::connection;
		if (postgresql) {
			return new PostgresqlNoSQLMap(connectionProvider, prefix);
		} else if (mysql) {
			return new MysqlNoSQLMap(connectionProvider, prefix);
		} else if (hsqldb) {
			return new NoSQLMap(connectionProvider, prefix);
		} else if(mssql){
			return new MssqlNoSqlMap(connectionProvider, prefix);
		}
		// hsqldb and any unmatched product fall back to the generic NoSQLMap.
		return new NoSQLMap(connectionProvider, prefix);
	}

	@Override
    public <T> List<T> list(Class<T> clazz, int start, int limit, String orderBy, String orderDir) {
        return list(clazz, start, limit, orderBy, orderDir, Collections.emptyList());
    }

	@Override
	public <T> List<T> list(Class<T> clazz, int start, int limit, String orderBy, String orderDir, List<SqlFilter> filters) {
        try {
            Class<? extends Identifiable> identifiableClazz = (Class<? extends Identifiable>) clazz;
            DAO dao = getDao(identifiableClazz);
            // The constructor gets the cached table name, which is null until getTableName has run
            // for this class; table(...) on the next line passes the resolved name.
            QueryBuilder builder = new QueryBuilder(this, dao.getEntityClass(), dao, tableNames.get(clazz));
            builder.start(start).limit(limit).table(getTableName(clazz)).orderBy(orderBy).orderDir(orderDir);
            builder.setFilters(filters);
            return (List<T>) builder.list();
        } catch (Exception e) {
            // Any failure, including Hibernate batch errors, goes through unwrap so the chained
            // SQL message is kept.
            throw unwrap(e);
        }
    }

    @Override
    public void insertOrUpdate(Object o) {
        session().saveOrUpdate(o);
    }

    private String getTableName(Class clazz) {
        if (tableNames.containsKey(clazz)) {
            return tableNames.get(clazz);
        }
        Table table = (Table) clazz.getAnnotation(Table.class);
        if (table == null) {
            return null;
        }
        tableNames.put(clazz, table.name());
        return table.name();
    }

    @Override
    public long count(Class clazz) {
        // HQL names the entity by its simple class name; the count comes back as a Long.
        return (Long)session().createQuery("SELECT count(*) FROM " + clazz.getSimpleName()).uniqueResult();
    }

    @Override
    public int getIsolationLevel() {
        try {
            return session().connection().getTransactionIsolation();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setIsolationLevel(int level) {
        try {
            session().connection().setTransactionIsolation(level);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public <T> T load(Class<T> clazz, Serializable pk) {
        // A null key returns null instead of reaching Hibernate; load may hand back an
        // uninitialised proxy, unlike find, which queries and returns null when no row exists.
        if (pk == null) {
            return null;
        }
        return (T) session().load(clazz, pk);
    }

    @Override
    public boolean canResolve(Class clazz) {
        if (resolvers == null) {
            initResolvers();
        }
        // A class counts as resolvable if a @ResolverFor resolver is registered for it or
        // DefaultResolver accepts it.
        return resolvers.get(clazz) != null || DefaultResolver.canResolve(clazz);
    }

    @Override
    public void attach(Object entity) {
        // Loads the row with this entity's own id into the given instance, making it persistent in
        // the thread's session.
        session().load(entity, getId(entity));
    }

    @Override
    public Serializable getId(Object entity) {
        // Hibernate.getClass unwraps a proxy so the metadata lookup uses the real entity class.
        ClassMetadata meta = sessionFactory.getClassMetadata(Hibernate.getClass(entity));
        return meta.getIdentifier(entity, EntityMode.POJO);
    }

    @Override
    public <T> T resolve(Class<T> clazz, Object obj) {
        // Null or empty input resolves to null without touching the resolver map.
        if (Utils.isEmpty(obj)) {
            return null;
        }
        if (resolvers == null) {
            initResolvers();
        }
        Resolver<T> resolver = resolvers.get(clazz);
        if (resolver == null) {
            resolver = new DefaultResolver(clazz);
            // If another thread registered first, this call still uses its own DefaultResolver;
            // the map keeps the first one.
            resolvers.putIfAbsent(clazz, resolver);
        }
        return resolver.resolve(obj);
    }

    @Override
    public <T> T find(Class<T> clazz, Serializable pk) {
        if (pk == null) {
            return null;
        }
        return (T) session().get(clazz, pk);
    }

    @Override
    public <T> T findById(Class clazz, String id) {
        Field idField = Reflection.getField(clazz, Id.class);
        if (idField == null) {
            throw new RuntimeException("No @Id field specified in: " + clazz);
        }
        // Rejects id types that BeanUtils cannot convert before querying; e.g. "42" becomes Long
        // 42 for a Long @Id field.
        if (ConvertUtils.lookup(idField.getType()) == null) {
            throw new RuntimeException("Cannot find by id (cannot convert it to a string) " + idField);
        }
        return (T) session().get(clazz, (Serializable) ConvertUtils.convert(id, idField.getType()));
    }

    public synchronized void initResolvers() {
        // Synchronized together with this null check, so the resolver map is built once; the field
        // is assigned only after the local map is filled.
        if (resolvers != null) {
            return;
        }
        ConcurrentHashMap<Class, Resolver> map = new ConcurrentHashMap<Class, Resolver>();
        for (Class resolver: Kernel.instance().usesAnnotation(ResolverFor.class)) {
            log.debug("Registering resolver {}", resolver.getName());
            ResolverFor annot = (ResolverFor) resolver.getAnnotation(ResolverFor.class);
            Object instance = Kernel.get(resolver);
            // Annotated classes that are not Resolvers are skipped with a warning rather than
            // failing startup.
            if (!(instance instanceof Resolver)) {
                log.warn(resolver.getName() + " not an instance of Resolver");
                continue;
            }
            for (Class clz: annot.value()) {
                // If two resolvers claim the same class, the one registered later wins.
                map.put(clz, (Resolver) instance);
            }
        }
        resolvers = map;
    }

    @Override
    public void flush() {
        try {
            session().flush();
        } catch (HibernateException e) {
            throw unwrap(e);
        }
    }

    @Override public void insert(Object o) {
        try {
            session().save(o);
        } catch (HibernateException e) {
            throw unwrap(e);
        }
    }

    @Override public void delete(Object o) {
        try {
            session().delete(o);
        } catch (HibernateException e) {
            throw unwrap(e);
        }
    }

    @Override public void delete(Class clazz, Object pk) {
      Session s = session();
      // load yields a proxy without a select; the delete then goes through delete(Object) so
      // errors are unwrapped.
      delete(s.load(clazz, (Serializable)pk));
    }

    @Override
    public void replicate(Object o) {
        // OVERWRITE replaces any row with the same id; the evict is deferred to commit, and
        // onCommit throws when no transaction is active.
        session().replicate(o, ReplicationMode.OVERWRITE);
            onCommit(() -> evict((Identifiable) o));
    }

    @Override
    public int execute(String query, Object ... params) {
        try {
            int updated =  createQuery(query, params).executeUpdate();
			// The query and its parameters are published only after executeUpdate succeeded
			// locally.
			if (replicate) {
				Kernel.get(MessageBus.class).send("Db.hql", new HQL(query, Arrays.asList(params)));
			}
			return updated;
        } catch (HibernateException e) {
            throw unwrap(e);
        }
    }

    @Override
    public int executeStandalone(String query, Object ... params) {
        try {
            // Same as execute but never published for replication.
            return createQuery(query, params).executeUpdate();
        } catch (HibernateException e) {
            throw unwrap(e);
        }
    }
    
    @Override
    public int executeNative(String sql, Object ... params) {
    	// Unlike the HQL paths, Hibernate exceptions here are not passed through unwrap.
    	SQLQuery q = session().createSQLQuery(sql);
        setParams(q, params);
        return q.executeUpdate();
    }

    private Query createQuery(String query, Object ... params) {
        final Query q = session().createQuery(query);
        setParams(q, params);
        return q;
    }

    private SQLQuery createNativeQuery(String sql, Object ... params) {
        final SQLQuery q = session().createSQLQuery(sql);
        setParams(q, params);
        return q;
    }

    @Override
    public <T> T firstResult(Class<T> clazz, String query, Object ... params) {
        // No row limit is set, so every matching row is fetched before the first is taken; clazz
        // only fixes the return type.
        List<T> list = createQuery(query, params).list();
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    @Override
    public <T> T firstResultNative(Class<T> clazz, String sql, Object ... params) {
        List<T> list = createNativeQuery(sql, params).list();
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    @Override
    public void update(Object entity) {
        // Updates require a transaction begun on this thread with beginTx.
        if (!isTxActive()) {
            throw new RuntimeException("Tx not active");
        }
        session().update(entity);
    }

    @Override
    public Connection connection() {
        try {
            // Checks the ThreadLocal directly so no session is opened; the caller must close the
            // returned pool connection.
            if (session.get() == null) {
                return config.getDataSource().getConnection();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // The session's connection is wrapped so closing it leaves the session's connection open.
        return new ShieldConnection(session().connection());
    }

	@Override
	public List<String> getColumnNames(String table) {
    	List list = new ArrayList<>();
    	// doWork opens a session if needed, so connection() inside returns the shielded session
    	// connection; the con argument is unused.
    	doWork(con -> {
    		list.addAll(SQLUtils.getColumns(connection(), table));
		});
		return list;
	}

	@Override
	public void doWork(Handler<Connection> handler) {
		session().doWork(connection -> {
			try {
				handler.handle(connection);
			} catch (Exception e) {
				// Checked exceptions from the handler are wrapped so they can leave Hibernate's
				// work callback.
				throw Utils.wrapIfNecessary(e);
			}
		});
	}

	@Override
	public int insertSql(String table, Map map) {
		// Column names are quoted with the dialect's escape character, so start() must have run;
		// execute(SQL) publishes the statement when replicating.
		SQL sql = SQLUtils.insert(table, map, dialect.getEscapeChar());
		return execute(sql);
	}

	@Override
	public int updateSql(String table, Map<String, String> fields, String where) {
		SQL sql = SQLUtils.update(table, fields, where, dialect.getEscapeChar());
		return execute(sql);
	}

	@Override
	public int execute(SQL sql) {
		if (replicate) {
			// The statement is published before it runs locally.
			Kernel.get(MessageBus.class).send("Db.sql", sql);
		}
		return withConnection(con -> SQLUtils.execute(con, sql));
	}
    
    @Override
    public List<Map> querySql(String sql, Object ... params) {
        return withConnection(con -> SQLUtils.query(con, sql, params));
    }

    @Override
    public List<Map> querySqlNamed(String sql, Map<String, Object> params) {
        // Named parameters are turned into positional SQL plus a value array before querying.
        Pair<String, Object[]> queryData = SQLUtils.getNamed(sql, params);
        return withConnection(con -> SQLUtils.query(con, queryData.getKey(), queryData.getValue()));
    }

    // Outside a session connection() gives a pool connection that must go back; closing the
    // session's shielded connection does nothing.
    private <T> T withConnection(Function<Connection, T> work) {
        Connection con = connection();
        try {
            return work.apply(con);
        } finally {
            SQLUtils.closeQuietly(con);
        }
    }

    @Override
    public int executeSQL(String sql) {
        return execute(new SQL(sql));
    }

    @Override
    public int executeSQL(String query, Object ... params) {
       return execute(new SQL(query, Arrays.asList(params)));
    }

    @Override
	public <T> List<T> query(Class<T> clazz, String query, Object ... params) {
        try {
            // clazz only fixes the return type; rows come from the HQL as Hibernate returns them.
            return createQuery(query, params).list();
        } catch (HibernateException e) {
            throw unwrap(e);
        }
    }

    @Override
    public Criteria createCriteria(Class clazz) {
        return session().createCriteria(clazz);
    }

    @Override
    public void evictCache(String name) {
        sessionFactory.evictQueries(name);
    }

    @Override
    public <T extends Identifiable> DAO<T> getDao(Class<? extends T> clz) {
        return Kernel.get(DaoManager.class).getDao(clz);
    }
    
    @Override
    public <T> T getDao(Class clz, Class<? extends T> daoInterface) {
        // daoInterface only fixes the return type; the DAO is looked up by entity class from
        // DaoManager.
        return (T) Kernel.get(DaoManager.class).getDao(clz);
    }

    @Override
    public <T> List<T> queryNative(Class<T> clazz, String sql, Object... params) {
        return createNativeQuery(sql, params).addEntity(clazz).list();
    }

    @Override
    public void lock(Object entity, LockMode lockMode) {
        session().lock(entity, lockMode);
    }

    @Override
    public boolean isMysql() {
        return mysql;
    }
    
    @Override
    public boolean isMssql() {
        return mssql;
    }
    
    @Override
    public boolean isH2() {
        // H2 connections set the mysql flag in start(), so this always answers false.
        return false;
    }
    
    @Override
	public boolean isPostreSQL() {
		return postgresql;
	}

	@Override
    public void beginTx() {
        // A second beginTx on the same thread joins the running transaction and keeps its callback
        // lists.
        if (isTxActive()) {
            log.warn("Transaction already started");
            return;
        }
        commitInterceptors.forEach(TransactionInterceptor::beginTx);
        exception.set(null);
        Transaction t = session().beginTransaction();
        tx.set(t);
        // Fresh callback lists per transaction; onCommit and onError write into these.
        onCommit.set(new ArrayList<>());
        onError.set(new ArrayList<>());
    }

    @Override
    public boolean isTxActive() {
        return tx.get() != null;
    }

    @Override
    public void commitTx() {
        Transaction t = tx.get();
        if (t == null) {
            log.warn("No active transaction");
            return;
        }
        try {
			// Interceptors run before the Hibernate commit, so a throwing interceptor prevents the
			// commit.
			commitInterceptors.forEach(TransactionInterceptor::commitTx);
			t.commit();
			if (replicate) {
				Kernel.get(MessageBus.class).send("Tx.commit", t.toString());
			}
        } catch (Exception e) {
            // On failure tx stays set, so isTxActive remains true and rollbackTx can still roll
            // back and run the onError callbacks.
            throw unwrap(e);
        }
        // Commit callbacks run before tx is cleared, so isTxActive is still true inside them.
        executeSyncs(onCommit);
        tx.set(null);
    }

	public RuntimeException unwrap(Throwable exception) {
		if (exception instanceof ConstraintViolationException) {
			ConstraintViolationException e = (ConstraintViolationException) exception;
			// Batch errors whose message points to getNextException get the chained exception's
			// message appended, as "outer -> next".
			if (e.getSQLException() != null && e.getSQLException().getMessage().contains("getNextException")) {
				return new ConstraintViolationException(
						e.getSQLException().getMessage() + " -> " + e.getSQLException().getNextException().getMessage(),
						e.getSQLException(),
						e.getConstraintName()
				);
			}
		}
		if (exception instanceof GenericJDBCException) {
			GenericJDBCException e = (GenericJDBCException) exception;
			if (e.getSQLException() != null && e.getSQLException().getMessage().contains("getNextException")) {
				return new GenericJDBCException(
						e.getSQLException().getMessage() + " -> " + e.getSQLException().getNextException().getMessage(),
						e.getSQLException()
				);
			}
		}
		// Anything else is returned as is if unchecked, or wrapped by Utils.wrapIfNecessary.
		return Utils.wrapIfNecessary(exception);
	}

    @Override
    public void newTx() {
        // Commits, closes the thread's session, then begins on a fresh session; close sets the
        // callback lists to null and beginTx recreates them.
        commitTx();
        close();
        beginTx();
	}

    @Override
    public void flushTx() {

    }

    @Override
    public void rollbackTx() {
        Transaction t = tx.get();
        if (t == null) {
            log.warn("Attempt to rollback with no active transaction");
            return;
        }
		// The rollback is published before the local rollback is attempted.
		if (replicate) {
			Kernel.get(MessageBus.class).send("Tx.rollback", t.toString());
		}
        log.trace("rollback tx");
        try {
            // Skips rolling back a transaction already rolled back or no longer active.
            if (!t.wasRolledBack() && t.isActive()) {
                t.rollback();
            }
        } catch (HibernateException e) {
            // A failed rollback is only logged, so the onError callbacks still run and tx is still
            // cleared.
            log.warn("Failed to rollback transaction", e);
        }
        executeSyncs(onError);
        tx.set(null);
        // Commit callbacks registered during this transaction are discarded and never run.
        onCommit.get().clear();
        onError.get().clear();
    }

    @Override
    public void addInterceptor(TransactionInterceptor interceptor) {
        commitInterceptors.add(interceptor);
    }

    @Override
    public void onCommit(Runnable cmd) {
        Transaction t = tx.get();
        // Callbacks can only be registered inside a transaction, because the lists exist only
        // after beginTx.
        if (t == null) {
            throw new RuntimeException("No Active Transaction");
        }
        onCommit.get().add(cmd);
    }

    @Override
    public void onError(Runnable cmd) {
        Transaction t = tx.get();
        if (t == null) {
            throw new RuntimeException("No Active Transaction");
        }
        onError.get().add(cmd);
    }

    private void executeSyncs(ThreadLocal<List<Runnable>> syncs) {
        List<Runnable> list = syncs.get();
        // If a callback throws, the remaining ones are skipped and the list is not cleared.
        list.forEach(Runnable::run);
        list.clear();
    }

    public Session session() {
        Session s = session.get();
        if (s != null) {
            return s;
        }
        // One session per thread, kept until close() clears the ThreadLocal.
        s = sessionFactory.openSession();
        session.set(s);
        return s;
    }

	@Override
	public Class getEntity(String table) {
		return tableToEntities.get(table);
	}

	private void checkForReplicatedTables(Class entity) {
		Table table = (Table) entity.getAnnotation(Table.class);
		Replicate replicate = (Replicate) entity.getAnnotation(Replicate.class);
		// @Replicate(false) opts the entity out; an entity without @Table records nothing, not
		// even its join tables.
		if (replicate != null && !replicate.value()) {
			return;
		}
		if (table != null) {
			ReplicatedTable rt = new ReplicatedTable(table.name());
			// The insert, update and delete flags apply only to the main table; join and external
			// tables keep ReplicatedTable defaults.
			if (replicate != null) {
				rt.setDelete(replicate.delete());
				rt.setInsert(replicate.insert());
				rt.setUpdate(replicate.update());
			}
			replicatedTables.add(rt);
			tableToEntities.put(table.name(), entity);
			// e.g. @Table "orders" with one @JoinTable "order_tags" field adds two entries, both
			// mapped to this entity.
			for (Field field : Reflection.getFields(entity, JoinTable.class)) {
				JoinTable joinTable = field.getAnnotation(JoinTable.class);
				replicatedTables.add(new ReplicatedTable(joinTable.name()));
				tableToEntities.put(joinTable.name(), entity);
			}
			ExternalTable external = (ExternalTable) entity.getAnnotation(ExternalTable.class);
			if (external != null) {
				for (String externalTable : external.value()) {
					replicatedTables.add(new ReplicatedTable(externalTable));
				}
			}
		}
	}

    @Override
    public <T extends Identifiable> T ensureConnected(T entity) {
        if (entity == null) {
            return null;
        }
        // Uses the unproxied class; the reload via load binds a possibly lazy instance to this
        // thread's session.
        Class<T> clazz = Hibernate.getClass(entity);
        if (clazz == null) {
            log.warn("Could not find root class for: " + entity);
            return entity;
        }
        return load(clazz, entity.getId());
    }

	@Override
	public Set<ReplicatedTable> getReplicatedTables() {
    	// Returns the live synchronized set, so callers iterating it must synchronize on it.
    	return replicatedTables;
	}

	@Override
	public String statistics() {
		return sessionFactory.getStatistics().toString();
	}

	@Override
	public void clearCache() {
		CacheProviderImpl.manager.clearAll();
	}

	@Override
	public void evict(Identifiable entity) {
		Class clazz = Hibernate.getClass(entity);
		evict(entity, clazz, entity.getId());
	}

	@Override
	public void evict(Identifiable entity, Class clazz, Serializable id) {
		if (replicate) {
			// Other nodes receive a stub of the entity from its DAO, built from the class and id.
			Kernel.get(MessageBus.class).send("Db.evict", (Serializable) getDao(clazz).getStub(id));
		}
        List<Field> fields = Reflection.getFields(clazz, Cache.class);
		for (Field field : fields) {
			// Collection cache regions are named "EntityClass.field"; only fields annotated with
			// @Cache are evicted.
			sessionFactory.evictCollection(clazz.getName() + "." + field.getName(), id);
		}
		sessionFactory.evict(clazz, id);
		// Reads the ThreadLocal directly so eviction never opens a session.
		Session s = session.get();
		if (s != null) {
			s.evict(entity);
		}
	}

    @Override
    public void evictOnCommit(Identifiable object) {
        // Inside a transaction, eviction waits for commit and is dropped on rollback; otherwise it
        // happens now.
        if (isTxActive()) {
            onCommit(new Evictor(object));
        } else {
            evict(object);
        }
    }

	@Override
	public String escape(String str) {
		// Uses the dialect chosen in start(), so escaping is unavailable before start runs.
		return dialect.escapeValue(str);
	}

	@Override
	public String escapeColumn(String col) {
		return dialect.escape(col);
	}

	@Override
	public void close() {
    	exception.set(null);
    	tx.set(null);
    	onCommit.set(null);
    	onError.set(null);
		// A Connection bound to this thread in the Kernel is closed and unbound along with the
		// session.
		Connection con = Kernel.safeGet(Connection.class);
		if (con != null) {
			SQLUtils.closeQuietly(con);
			Kernel.bind(Connection.class).toThreadLocal(null);
		}
		try {
			if (session.get() != null) {
				// Clearing first detaches every managed entity before the session closes; close
				// errors are only logged.
				session.get().clear();
				session.get().close();
			}
		} catch (HibernateException e) {
			log.warn("Error closing session", e);
		}
		session.set(null);
    }

    @Override
    public Exception getException() {
        return exception.get();
    }

    @Override
    public void setException(Exception e) {
        exception.set(e);
    }

    /**
     * Deferred eviction task queued by evictOnCommit; it runs evict on the owning manager when the
     * transaction commits.
     */
    public class Evictor implements Runnable {
	    private Identifiable object;

	    public Evictor(Identifiable object) {
	        this.object = object;
        }

        @Override
        public void run() {
	        DbManagerImpl.this.evict(object);
        }
    }
}
