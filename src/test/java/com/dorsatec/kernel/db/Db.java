/*
 * Sets up each database test in three steps. start() writes the db.* system properties, drops and
 * recreates d_item over plain JDBC, then starts the kernel with Item and Users ahead of the
 * caller's classes. stop() stops the kernel and clears every property in PROPS, and sql() lets
 * tests work on the database around the kernel.
 */
package com.dorsatec.kernel.db;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.Principal;
import com.dorsatec.kernel.PrincipleService;
import com.dorsatec.kernel.marshal.Inline;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.Identifiable;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/** Test setup: starts the kernel with the db role on a test database, with the entity below. */
public class Db {

	public static final String PG = "postgresql", MY = "mysql";
	/**
	 * The disable switch for the LevelDB message persister, which props() sets to true.
	 */
	static final String NO_LEVELDB = "com.dorsatec.kernel.messaging.dispatchers.persistence.LevelDBMessagePersister.disable";
	/**
	 * Everything stop() clears, including keys that props() never sets but other tests may, such
	 * as db.print.sql, so none leak into the next test.
	 */
	private static final String[] PROPS = {"db.type", "db.host", "db.database", "db.user", "db.pass", "db.pool.size.min",
			"db.pool.size.max", "startup.roles", "db.print.sql", "replication.upstream", "http.port", "http.hostname", NO_LEVELDB};

	public enum Status { OPEN, DONE }

	/**
	 * The table name must match the one start() creates.
	 */
	@Entity(name = "Item") @Table(name = "d_item") @PublishEvents @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
	public static class Item implements Identifiable {
		@Id @GeneratedValue public Long id;
		@Inline @Name @Column(length = 10) public String name;
		public Integer amount;
		@Temporal(TemporalType.DATE) public Date born;
		@Enumerated(EnumType.STRING) public Status status;
		public Boolean active;

		public Item() { }
		public Item(String name, Integer amount, Status status) { this.name = name; this.amount = amount; this.status = status; }
		@Override public Long getId() { return id; }
		public void setAmount(Integer amount) { this.amount = amount; }
		@Override public String toString() { return name; }
	}

	/** The application's PrincipleService, which DaoImpl injects. */
	@Service
	public static class Users implements PrincipleService {
		@Override public Principal getPrincipal() { return null; }
	}

	/** Creates Item's table d_item anew in the database named and starts the kernel on it, with the classes given. */
	public static void start(String type, String database, Class... classes) {
		props(type, database);
		// The id column generates its own value on both databases: BIGSERIAL on PostgreSQL,
		// AUTO_INCREMENT on MySQL.
		sql(type, database, "DROP TABLE IF EXISTS d_item", "CREATE TABLE d_item (id " + (PG.equals(type) ? "BIGSERIAL" : "BIGINT AUTO_INCREMENT")
				+ " PRIMARY KEY, name VARCHAR(20), amount INT, born DATE, status VARCHAR(10), active BOOLEAN)");
		// The caller's classes go from index 2, after Item and Users; for example, start(type, db,
		// ItemDao.class) starts [Item, Users, ItemDao].
		Class[] all = new Class[classes.length + 2];
		System.arraycopy(classes, 0, all, 2, classes.length);
		all[0] = Item.class;
		all[1] = Users.class;
		Kernel.instance().start("com.dorsatec.kernel.db,com.dorsatec.kernel.web", all);
	}

	private static void props(String type, String database) {
		System.setProperty("db.type", type);
		System.setProperty("db.host", "127.0.0.1");
		System.setProperty("db.database", database);
		System.setProperty("db.user", "kernel");
		System.setProperty("db.pass", "kernel");
		System.setProperty("db.pool.size.min", "1");
		System.setProperty("db.pool.size.max", "4");
		System.setProperty(NO_LEVELDB, "true");
		// Set only when absent, so a test that sets its own startup.roles before start() keeps it.
		if (System.getProperty("startup.roles") == null) System.setProperty("startup.roles", "core,db,messaging");
	}

	public static void stop() {
		try {
			Kernel.instance().stop();
		} finally {
			// In finally, so the properties are cleared even if stopping throws.
			for (String p : PROPS) System.clearProperty(p);
		}
	}

	/** Runs statements on the database directly, outside the kernel. */
	public static void sql(String type, String database, String... statements) {
		try (Connection c = DriverManager.getConnection("jdbc:" + type + "://127.0.0.1:" + (PG.equals(type) ? 5432 : 3306) + "/" + database, "kernel", "kernel");
				Statement s = c.createStatement()) {
			for (String statement : statements) s.execute(statement);
		} catch (Exception e) {
			// Wraps checked failures so callers need no throws clause; the first statement that
			// fails skips the rest.
			throw new RuntimeException(e);
		}
	}
}
