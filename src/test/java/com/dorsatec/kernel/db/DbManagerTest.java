/*
 * Parameterized runs every test once with postgresql and once with mysql, so both databases must
 * be reachable on 127.0.0.1. Before each test, start() sets db.print.sql and has Db.start create
 * d_item in kernel_test with ItemDao; after each test, Db.stop shuts the kernel down. Work inside
 * TxTemplate.execute uses the manager d handed to the lambda, while db, fetched once per test,
 * serves calls made outside a transaction.
 */
package com.dorsatec.kernel.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.Db.Item;
import com.dorsatec.kernel.db.Db.Status;
import com.dorsatec.kernel.db.dao.DAO;
import com.dorsatec.kernel.db.dao.DaoFor;
import com.dorsatec.kernel.db.dao.DaoImpl;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.kernel.messaging.Message;
import com.dorsatec.kernel.messaging.MessageBus;
import com.zaxxer.hikari.HikariDataSource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/** Pool settings, CRUD through DAOs and DbManager with their events, queries and the NoSQL map, on PostgreSQL and on MariaDB (db.type=mysql). */
@RunWith(Parameterized.class)
public class DbManagerTest {

	/** The application's DAO for Item. */
	@DaoFor(Item.class)
	public static class ItemDao extends DaoImpl<Item> {
		public ItemDao(DaoManager manager, Class<Item> type) {
			super(type);
		}

		/**
		 * db is the manager that DaoImpl holds; parameters follow the query as name and value
		 * pairs, here with a bound to the amount.
		 */
		public List<Item> byAmount(int amount) {
			return db.query(Item.class, "FROM Item WHERE amount = :a", "a", amount);
		}
	}

	/**
	 * {0} puts the type into each test's name, such as [postgresql].
	 */
	@Parameters(name = "{0}")
	public static List<Object> types() {
		return Arrays.asList(Db.PG, Db.MY);
	}

	private final String type;
	private DbManager db;

	public DbManagerTest(String type) {
		this.type = type;
	}

	@Before
	public void start() {
		// Set before Db.start because the kernel reads it while starting; Db.stop clears it again.
		System.setProperty("db.print.sql", "true");
		Db.start(type, "kernel_test", ItemDao.class);
		db = Kernel.get(DbManager.class);
	}

	@After
	public void stop() {
		Db.stop();
	}

	@Test
	public void configuresPoolAndSessionFactoryFromProperties() {
		HikariDataSource ds = (HikariDataSource) Kernel.get(DataSource.class);
		// 4 is db.pool.size.max from Db.props.
		assertEquals(4, ds.getMaximumPoolSize());
		assertTrue(ds.getJdbcUrl(), ds.getJdbcUrl().startsWith("jdbc:" + type + "://127.0.0.1:"));
		assertEquals(Db.PG.equals(type), db.isPostreSQL());
		assertEquals(Db.MY.equals(type), db.isMysql());
		// db.print.sql reaches Hibernate: it echoes its SQL to stdout
		PrintStream out = System.out;
		ByteArrayOutputStream echo = new ByteArrayOutputStream();
		// System.out is swapped only around the transaction and restored in finally, so a failure
		// cannot leave it captured.
		System.setOut(new PrintStream(echo, true));
		try {
			TxTemplate.execute(d -> { d.count(Item.class); });
		} finally {
			System.setOut(out);
		}
		assertTrue(echo.toString(), echo.toString().contains("Hibernate: select count(*)"));
	}

	@Test
	public void crudThroughDaoAndDbManagerSendsEvents() {
		List<String> events = new ArrayList<>();
		MessageBus bus = Kernel.get(MessageBus.class);
		for (String event : new String[] {"Entity.insert", "Entity.update", "Entity.remove", "Item.create", "Item.update", "Item.remove"}) {
			// Records event:value, plus +date when the message carries a date header.
			bus.addSyncListener(event, m -> events.add(event + ":" + ((Message) m).getValue() + (((Message) m).getHeaders().containsKey("date") ? "+date" : "")));
		}
		TxTemplate.execute(d -> {
			DAO<Item> dao = d.getDao(Item.class);
			dao.create(new Item("a", 1, Status.OPEN));
			dao.createAll(new Item("b", 2, Status.DONE), new Item("c", 3, Status.OPEN));
			// @Inline name finds the stored copy: upsert updates it, createIfNotExists skips it
			dao.upsert(new Item("b", 20, null));
			dao.createIfNotExists(new Item("c", 30, null));
		});
		// Each create gives Entity.insert then Item.create, and the upsert of b gives one update
		// pair. createIfNotExists finds c and sends nothing.
		assertEquals(Arrays.asList("Entity.insert:a+date", "Item.create:a", "Entity.insert:b+date", "Item.create:b",
				"Entity.insert:c+date", "Item.create:c", "Entity.update:b+date", "Item.update:b"), events);
		events.clear();
		TxTemplate.execute(d -> {
			DAO<Item> dao = d.getDao(Item.class);
			// resolve finds an Item by its @Name value, and get takes its id as a string.
			Item b = dao.get(String.valueOf(((Item) d.resolve(Item.class, "b")).id));
			assertEquals(Integer.valueOf(20), b.amount);
			assertEquals(Arrays.asList(b), d.getDao(Item.class, ItemDao.class).byAmount(20));
			assertEquals(Status.DONE, b.status);
			dao.remove(b);
			Item c = (Item) d.resolve(Item.class, "c");
			c.amount = 31;
			d.update(c);
			d.insert(new Item("d", 4, null));
		});
		// Only b's removal shows up here; d.update of c and d.insert of d add no entries.
		assertEquals(Arrays.asList("Entity.remove:b+date", "Item.remove:b"), events);
		// read, change and update through the DAO: findById hands out an uninitialised proxy
		TxTemplate.execute(d -> {
			DAO<Item> dao = d.getDao(Item.class);
			Item c = dao.findById(d.firstResult(Long.class, "SELECT id FROM Item WHERE name = 'c'"));
			c.setAmount(32);
			dao.update(c);
		});
		TxTemplate.execute(d -> {
			assertEquals(3, d.count(Item.class));
			// The amounts are now a 1, d 4 and c 32, hence the ascending order a, d, c.
			assertEquals("[a, d, c]", d.list(Item.class, "amount", "ASC").toString());
			// Ids went to a, b, c, d in insert order and b is gone. The page [d, c] holds the two
			// highest ids left, and list(1, 1) below picks c.
			assertEquals("[d, c]", d.getDao(Item.class).list(0, 2).toString());
			Item c = d.findById(Item.class, String.valueOf(d.getDao(Item.class).list(1, 1).get(0).id));
			assertEquals(Integer.valueOf(32), c.amount);
			d.delete(Item.class, c.id);
			// flush sends the delete to the database before find looks for the row.
			d.flush();
			assertNull(d.find(Item.class, c.id));
		});
	}

	@Test
	public void queriesWithParametersAndJdbcHelpers() {
		TxTemplate.execute(d -> {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("name", "x");
			row.put("amount", 5);
			// LinkedHashMap keeps the column order name, amount; the result is the number of rows
			// inserted.
			assertEquals(1, d.insertSql("d_item", row));
			assertEquals(1, d.insertSql("d_item", Collections.singletonMap("name", "y")));
			Map<String, String> set = new HashMap<>();
			set.put("status", "DONE");
			assertEquals(1, d.updateSql("d_item", set, "name = 'x'"));
			assertEquals(1, d.executeSQL("UPDATE d_item SET amount = ? WHERE name = ?", 7, "y"));
			// Positional parameters come as index and value pairs, 0 for DONE and 1 for 6; only x
			// is DONE with an amount, 5, below 6.
			assertEquals(Arrays.asList("x"), names(d.query(Item.class, "FROM Item WHERE status = ? AND amount < ?", 0, Status.DONE, 1, 6)));
			// x has 5 and y has 7, so two rows exceed 4.
			assertEquals(Long.valueOf(2), d.firstResult(Long.class, "SELECT count(*) FROM Item WHERE amount > :a", "a", 4));
			assertEquals(Arrays.asList("y"), names(d.queryNative(Item.class, "SELECT * FROM d_item WHERE amount = ?", 0, 7)));
			// The list bound to n expands inside IN, and y's amount becomes 8.
			assertEquals(1, d.execute("UPDATE Item SET amount = :a WHERE name IN (:n)", "a", 8, "n", Arrays.asList("y")));
			assertEquals("[{name=y, amount=8}]", d.querySqlNamed("SELECT name, amount FROM d_item WHERE name = :n", Collections.singletonMap("n", "y")).toString());
			// Columns come back in the order that the CREATE TABLE in Db.start declares them.
			assertEquals(Arrays.asList("id", "name", "amount", "born", "status", "active"), d.getColumnNames("d_item"));
		});
		// outside a session each call borrows a pool connection of its own: more calls than the pool holds
		for (int i = 0; i < 6; i++) {
			// Only y, at 8, is above 7. Six rounds exceed the pool maximum of 4, so each call must
			// give its connection back.
			assertEquals(1, db.querySql("SELECT name FROM d_item WHERE amount > ?", 7).size());
			db.executeSQL("UPDATE d_item SET active = ? WHERE name = 'x'", true);
		}
	}

	@Test
	public void noSqlMapKeepsValuesInTable() {
		Map<String, Object> map = db.getNoSQLMap("jobs");
		Map<String, Object> other = db.getNoSQLMap("other");
		// Cleared first because the contents stay in the database, where an earlier run's values
		// would remain.
		map.clear();
		other.clear();
		map.put("k", "v");
		other.put("k", "z");
		// kept in the database under its name: a map of the same name reads it, another map does not
		assertEquals("v", db.getNoSQLMap("jobs").get("k"));
		assertEquals("z", other.get("k"));
		// inside a transaction the map writes on the session's connection
		TxTemplate.execute(d -> { d.getNoSQLMap("jobs").put("t", "tx"); });
		// The earlier map instance sees the value once the transaction has ended.
		assertEquals("tx", map.get("t"));
	}

	/**
	 * Keeps the items' order, so the assertions compare sequences.
	 */
	private static List<String> names(List<Item> items) {
		List<String> names = new ArrayList<>();
		for (Item item : items) names.add(item.name);
		return names;
	}
}
