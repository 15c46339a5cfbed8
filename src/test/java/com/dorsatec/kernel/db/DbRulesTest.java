/*
 * Exercises the kernel's database layer against the PostgreSQL database kernel_test: JSON filters,
 * the query builder and CSV export, resolvers, nested and joined transactions, validation, YAML
 * import and export, and the second-level cache with the health check. Class setup recreates
 * d_checked and starts the kernel with a test entity, a filter type and a resolver. Before each
 * test, d_item is emptied and refilled with three rows: apple, banana and cherry. Most steps run
 * inside TxTemplate.execute, whose callback gets a handle to insert, find, list, count and
 * resolve. The helpers at the end wrap single reads in their own transactions.
 */
package com.dorsatec.kernel.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TxCallback;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.Db.Item;
import com.dorsatec.kernel.db.Db.Status;
import com.dorsatec.kernel.db.dao.DAO;
import com.dorsatec.kernel.db.dao.DaoUtils;
import com.dorsatec.kernel.db.dao.HQL;
import com.dorsatec.kernel.db.dao.ValidationService;
import com.dorsatec.kernel.db.filter.FilterFor;
import com.dorsatec.kernel.db.filter.SqlFilter;
import com.dorsatec.kernel.db.filter.SqlFilterFactory;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.monitoring.Health;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.db.SQL;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Past;
import javax.validation.constraints.Size;

import org.apache.commons.io.IOUtils;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Filters and resolvers, transactions, validation, YAML, cache and health, on PostgreSQL. */
public class DbRulesTest {

	@Entity(name = "Checked") @Table(name = "d_checked")
	public static class Checked implements Identifiable {
		@Id @GeneratedValue public Long id;
		@NotNull @Name @Column(length = 8) public String name;
		@SafeText public String note;
		@Expression public String expr;
		@ValidSchedule public String schedule;
		@Size(max = 3) public String code;
		@Size(min = 2) public String tag;
		@Past public Date born;

		@Override public Long getId() { return id; }
	}

	/** A filter type of the application's: equal ignoring the case of the value. */
	@FilterFor("lower")
	public static class LowerFilter extends SqlFilter {
		/**
		 * Only the value is lower-cased, not the column. BANANA becomes banana and matches the
		 * stored row banana.
		 */
		@Override public Criterion getCriteria() { return Restrictions.eq(field, value.toLowerCase()); }
	}

	/** The application's resolver for Status, which knows a synonym. */
	@Service @ResolverFor(Status.class)
	public static class StatusResolver implements Resolver<Status> {
		/**
		 * Maps the synonym closed to DONE. Every other value goes to Status.valueOf, which throws
		 * unless the text names a constant exactly.
		 */
		@Override public Status resolve(Object value) { return "closed".equals(value) ? Status.DONE : Status.valueOf(value.toString()); }
	}

	/**
	 * Set once in start and shared by every test. Calls made on it outside TxTemplate have no
	 * transaction, as the end of txTemplateJoinsTheRunningTransaction shows.
	 */
	private static DbManager db;

	@BeforeClass
	public static void start() {
		// Recreates d_checked before the kernel starts, so each run begins with an empty table
		// whose columns match Checked.
		Db.sql(Db.PG, "kernel_test", "DROP TABLE IF EXISTS d_checked", "CREATE TABLE d_checked (id BIGSERIAL PRIMARY KEY, name VARCHAR(20), "
				+ "note VARCHAR(20), expr VARCHAR(20), schedule VARCHAR(20), code VARCHAR(20), tag VARCHAR(20), born DATE)");
		Db.start(Db.PG, "kernel_test", Checked.class, LowerFilter.class, StatusResolver.class);
		db = Kernel.get(DbManager.class);
	}

	@AfterClass
	public static void stop() {
		Db.stop();
	}

	@Before
	public void rows() {
		// Raw SQL delete, then three inserts in one transaction: apple (1, 2024-01-01, OPEN,
		// active), banana (2, 2024-02-01, DONE, inactive) and cherry (3, no date, OPEN, active
		// null). Every expected result below depends on exactly these values.
		db.executeSQL("DELETE FROM d_item");
		TxTemplate.execute(d -> {
			d.insert(item("apple", 1, "2024-01-01", Status.OPEN, true));
			d.insert(item("banana", 2, "2024-02-01", Status.DONE, false));
			d.insert(item("cherry", 3, null, Status.OPEN, null));
		});
	}

	@Test
	public void jsonFiltersAndTheirComparisons() {
		// Each pair is a filter and the names it selects, sorted by name. For example, numeric gt
		// 1 keeps amounts 2 and 3, so banana and cherry. between [1, 2] includes both ends, so
		// apple and banana. An enum value that matches nothing, such as unknown, selects all three
		// rows.
		String[][] cases = {
				{"{type:'string', field:'name', comparison:'contains', value:'an'}", "[banana]"},
				{"{type:'string', field:'name', comparison:'beginsWith', value:'ch'}", "[cherry]"},
				{"{type:'string', field:'name', comparison:'endsWith', value:'le'}", "[apple]"},
				{"{type:'string', field:'name', value:'apple'}", "[apple]"},
				{"{type:'string', field:'amount', value:'2'}", "[banana]"},
				{"{type:'string', field:'status', value:' done '}", "[banana]"},
				{"{type:'string', field:'status', value:'unknown'}", "[apple, banana, cherry]"},
				{"{type:'numeric', field:'amount', comparison:'gt', value:1}", "[banana, cherry]"},
				{"{type:'number', field:'amount', comparison:'lt', value:2}", "[apple]"},
				{"{type:'numeric', field:'amount', comparison:'between', value:[1, 2]}", "[apple, banana]"},
				{"{type:'numeric', field:'amount', value:3}", "[cherry]"},
				{"{type:'date', field:'born', comparison:'before', value:'2024-01-15'}", "[apple]"},
				{"{type:'date', field:'born', comparison:'gt', value:'2024-01-15'}", "[banana]"},
				{"{type:'date', field:'born', comparison:'between', value:['2023-12-31', '2024-01-31']}", "[apple]"},
				{"{type:'date', field:'born', value:'2024-02-01'}", "[banana]"},
				{"{type:'enum', field:'status', value:'OPEN'}", "[apple, cherry]"},
				{"{type:'boolean', field:'active', value:true}", "[apple]"},
				{"{type:'boolean', field:'active', value:'no'}", "[banana]"},
				{"{type:'null', field:'born'}", "[cherry]"},
				{"{type:'list', field:'name', value:['apple', 'cherry']}", "[apple, cherry]"},
				{"{type:'lower', field:'name', value:'BANANA'}", "[banana]"},
		};
		for (String[] c : cases) {
			// The filter text is the assertion message, so a failure names the case that broke.
			assertEquals(c[0], c[1], list(c[0]));
		}
		// or-filters form one group that is ANDed with the others: amount < 3 AND (name ch% OR DONE)
		assertEquals("[banana]", list("{type:'numeric', field:'amount', comparison:'lt', value:3}",
				"{type:'string', field:'name', comparison:'beginsWith', value:'ch', operand:'or'}", "{type:'enum', field:'status', value:'DONE', operand:'OR'}"));
		// An unknown type is refused by the factory before any query is built.
		try {
			SqlFilterFactory.get(new JSONObject("{type:'nope'}"));
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Unknown type: nope", e.getMessage());
		}
	}

	@Test
	public void queryBuilderCountsAndExportsCsv() throws Exception {
		TxTemplate.execute(d -> {
			QueryBuilder<Item> query = d.getDao(Item.class).query();
			query.filter(SqlFilterFactory.get(new JSONObject("{type:'numeric', field:'amount', comparison:'gt', value:1}")));
			query.orderBy("amount").orderDir("asc").limit(1);
			// count ignores the limit and reports both rows with amount above 1. list applies the
			// order by amount ascending and the limit of 1, which leaves only banana.
			assertEquals(2, query.count().intValue());
			assertEquals("[banana]", query.list().toString());
			try {
				// The export ignores the limit too: a header and two rows, separated by CRLF. Rows
				// are checked by their endings because the generated id comes first. Cherry's
				// missing date and null active come out as empty fields.
				String[] csv = IOUtils.toString(query.exportAsCSV(), "UTF-8").split("\r\n");
				assertEquals("id,name,amount,born,status,active", csv[0]);
				assertTrue(csv[1], csv[1].endsWith(",banana,2,2024-02-01,DONE,false"));
				assertTrue(csv[2], csv[2].endsWith(",cherry,3,,OPEN,"));
				assertEquals(3, csv.length);
			} catch (java.io.IOException e) {
				// The callback cannot throw a checked exception, so the IOException is wrapped.
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void resolversInTheirOrder() {
		TxTemplate.execute(d -> {
			// a registered @ResolverFor wins
			assertEquals(Status.DONE, d.resolve(Status.class, "closed"));
			// DateResolver: date and time, else date only
			assertEquals(DateUtils.getDateTime("2024-01-02 10:30:00"), d.resolve(Date.class, "2024-01-02 10:30:00"));
			// Text with no time part falls back to a date only.
			assertEquals(DateUtils.getDate("2024-01-02"), d.resolve(Date.class, "2024-01-02"));
			// default: the instance itself, static valueOf (retried in the readable form), @Inline field, String constructor
			Item apple = d.resolve(Item.class, "apple");
			// Resolving the text apple finds the seeded Item of that name, whose amount is 1.
			assertEquals(Integer.valueOf(1), apple.amount);
			// An argument that is already an Item comes back as the very same object.
			assertSame(apple, d.resolve(Item.class, apple));
			assertTrue(d.canResolve(TimeUnit.class));
			// Lower-case seconds still resolves to the constant SECONDS.
			assertEquals(TimeUnit.SECONDS, d.resolve(TimeUnit.class, "seconds"));
			assertFalse(d.canResolve(File.class));
			// canResolve is false for File, yet resolve still builds one from the text through its
			// String constructor.
			assertEquals(new File("x"), d.resolve(File.class, "x"));
			// An empty string resolves to null instead of failing.
			assertNull(d.resolve(Item.class, ""));
		});
		// DaoUtils.setFields converts a map field's values to the map's value type
		Counts counts = new Counts();
		// The key byName.apple addresses one entry of the map field, and the text 1 becomes the
		// Integer 1.
		DaoUtils.setFields(Collections.singletonMap("byName.apple", "1"), Counts.class, counts);
		assertEquals(Collections.singletonMap("apple", 1), counts.byName);
	}

	/**
	 * Its Map<String, Integer> field gives setFields the value type to convert to.
	 */
	public static class Counts implements Identifiable {
		public Long id;
		public Map<String, Integer> byName;
		@Override public Long getId() { return id; }
	}

	@Test
	public void replicationEventsWithoutUpstreamAreIgnored() {
		// The test passes if none of the three sends throws. The amount > 5 conditions match none
		// of the seeded rows.
		MessageBus bus = Kernel.get(MessageBus.class);
		TxTemplate.execute(d -> {
			bus.send("Db.hql", new HQL("DELETE FROM Item WHERE amount > 5", new ArrayList<>()));
			bus.send("Db.sql", new SQL("DELETE FROM d_item WHERE amount > 5"));
			bus.send("Db.evict", d.resolve(Item.class, "apple"));
		});
	}

	@Test
	public void txTemplateJoinsTheRunningTransaction() {
		List<String> calls = new ArrayList<>();
		// the inner call joins: its work commits with the outer one, and its failure rolls back both
		try {
			TxTemplate.execute(d -> {
				// Registered on the outer transaction. Both inner calls join it, so only error
				// runs when the second one throws.
				d.onError(() -> calls.add("error"));
				d.onCommit(() -> calls.add("commit"));
				TxTemplate.execute(inner -> {
					// This row joins the outer transaction and is rolled back with it.
					inner.insert(new Item("inner", 9, null));
				});
				assertTrue(d.isTxActive());
				// The cast picks the void TxCallback form. A lambda that only throws fits both the
				// value-returning and the void form, so the call would otherwise be ambiguous.
				TxTemplate.execute((TxCallback) inner -> {
					throw new IllegalStateException("inner");
				});
			});
			fail();
		} catch (IllegalStateException e) {
			assertEquals("inner", e.getMessage());
		}
		assertEquals(Arrays.asList("error"), calls);
		// Still the three seeded rows, because inner was rolled back.
		assertEquals(3, count());
		// a nested transaction runs on its own thread and commits on its own
		calls.clear();
		Long id = TxTemplate.execute(d -> {
			d.onCommit(() -> calls.add("commit"));
			d.insert(new Item("outer", 8, null));
			return TxTemplate.executeInNestedTx(nested -> {
				// 3, not 4: the nested transaction does not see the outer one's uncommitted row
				// outer.
				assertEquals(3, nested.count(Item.class));
				Item item = new Item("nested", 7, null);
				nested.insert(item);
				return item.id;
			});
		});
		assertEquals(Arrays.asList("commit"), calls);
		assertEquals(5, count());
		// The id returned through both transactions finds the row that the nested transaction
		// committed.
		assertEquals("nested", TxTemplate.execute(d -> { return d.find(Item.class, id).toString(); }));
		// Tx: Tx.run commits, Tx.onCommit outside a transaction runs at once
		Tx.run(d -> d.insert(new Item("tx", 6, null)));
		// Inside the transaction, the Tx.onCommit callback waits for the commit, so body comes
		// before deferred. Outside a transaction, now runs at once.
		Tx.wrap(d -> {
			Tx.onCommit(x -> calls.add("deferred")).accept(null);
			calls.add("body");
		}).accept(null);
		Tx.onCommit(x -> calls.add("now")).accept(null);
		assertEquals(Arrays.asList("commit", "body", "deferred", "now"), calls);
		// Five rows plus the one inserted by Tx.run.
		assertEquals(6, count());
		// transaction state is per thread: without one, update and onCommit refuse
		for (Runnable r : new Runnable[] {() -> db.update(new Item()), () -> db.onCommit(() -> { })}) {
			try {
				r.run();
				fail();
			} catch (RuntimeException e) {
				// Either message passes, since the two calls refuse with different text.
				assertTrue(e.getMessage(), e.getMessage().matches("Tx not active|No Active Transaction"));
			}
		}
		db.close();
	}

	@Test
	public void validationReportsEveryFieldOnItsLine() {
		// Used only for validate, which here runs without a transaction.
		DAO<Checked> dao = db.getDao(Checked.class);
		Checked bad = new Checked();
		bad.name = "bad name!";
		bad.note = "<b>";
		bad.expr = "${ }";
		bad.schedule = "sometimes";
		bad.code = "abcd";
		bad.tag = "x";
		// One day ahead, so @Past fails.
		bad.born = new Date(System.currentTimeMillis() + 86400000L);
		try {
			TxTemplate.execute(d -> {
				d.getDao(Checked.class).create(bad);
			});
			fail();
		} catch (ValidationException e) {
			// The lines come in no fixed order, so they are sorted before comparing. name fails
			// twice: bad name! has 9 characters against the column length of 8, and it also breaks
			// the character rule.
			List<String> lines = Arrays.asList(e.getMessage().split("\n"));
			Collections.sort(lines);
			assertEquals(Arrays.asList("born: Must specify a date in the past", "code: Must specify less than 3 characters",
					"expr: Must specify a valid expression", "name:  cannot be more than 8 characters",
					"name: Can only contain alphanumeric characters and -_+", "note: Value cannot contain '<' or '>' characters",
					"schedule: Invalid interval or cron expression", "tag: Must specify more than 2 characters"), lines);
		}
		// A blank Checked's first violation is on name, its only @NotNull field.
		assertEquals("name", dao.validate(new Checked()).get(0).getField());
		try {
			Checked longCode = new Checked();
			longCode.name = "ok";
			longCode.code = "abcd";
			// Unlike create, the service reports a single violation as one sentence ending in
			// "for" and the field name.
			Kernel.get(ValidationService.class).validate(longCode);
			fail();
		} catch (ValidationException e) {
			assertEquals("Must specify less than 3 characters for code", e.getMessage());
		}
		try {
			Checked shortTag = new Checked();
			shortTag.name = "ok";
			shortTag.tag = "x";
			Kernel.get(ValidationService.class).validate(shortTag);
			fail();
		} catch (ValidationException e) {
			assertEquals("Must specify more than 2 characters for tag", e.getMessage());
		}
		// Each value passes its rule: name uses only letters, digits, _ and +, and the epoch lies
		// in the past. code and tag stay null.
		Checked good = new Checked();
		good.name = "ok_1+2";
		good.note = "plain";
		good.expr = "${a} + 1";
		good.schedule = "5 minutes";
		good.born = new Date(0);
		TxTemplate.execute(d -> {
			d.getDao(Checked.class).create(good);
		});
		assertEquals(1L, (long) TxTemplate.execute(d -> { return d.count(Checked.class); }));
		// Needed because the @Before step empties only d_item.
		db.executeSQL("DELETE FROM d_checked");
	}

	@Test
	public void yamlExportAndImportOfEntities() {
		String yml = TxTemplate.execute(d -> {
			DAO<Item> dao = d.getDao(Item.class);
			// The first two items of the default order, which the expected list below shows to be
			// cherry and banana.
			return dao.exportYaml(dao.list(0, 2));
		});
		// No YAML type tags, and each entity is its own document separated by ---.
		assertFalse(yml, yml.contains("!<"));
		assertTrue(yml, yml.contains("name: banana") && yml.contains("\n---\n"));
		// Runs outside a transaction. The appended document has no id, so fig comes back as a new,
		// unsaved item after the two exported ones.
		List<Item> items = db.getDao(Item.class).importYaml(yml + "---\nname: fig\namount: 4\nborn: 2024-03-01\nstatus: OPEN\n");
		assertEquals("[cherry, banana, fig]", items.toString());
		Item banana = items.get(1);
		assertEquals(Integer.valueOf(2), banana.amount);
		assertEquals(Status.DONE, banana.status);
		assertEquals(Boolean.FALSE, banana.active);
		// Compares millisecond times so the result does not depend on the Date subclass returned.
		assertEquals(DateUtils.getDate("2024-02-01").getTime(), banana.born.getTime());
		assertNull(items.get(2).id);
		TxTemplate.execute(d -> {
			d.getDao(Item.class).create(items.get(2));
		});
		// The three seeded rows plus fig.
		assertEquals(4, count());
	}

	@Test
	public void secondLevelCacheEvictionAndHealth() {
		// The id of apple, whose amount starts at 1.
		Long id = TxTemplate.execute(d -> ((Item) d.resolve(Item.class, "apple")).id);
		// a change made behind Hibernate's back stays hidden while the cached copy lives
		Runnable change = () -> db.executeSQL("UPDATE d_item SET amount = amount + 1 WHERE id = ?", id);
		change.run();
		assertEquals(1, amount(id));
		db.evictCache(Item.class.getName()); // evicts query regions only: the cached entity stays
		assertEquals(1, amount(id));
		// Evicting the entity itself lets the next read reach the table and see 2.
		db.evict(TxTemplate.execute(d -> { return d.find(Item.class, id); }));
		assertEquals(2, amount(id));
		change.run();
		// Clearing the whole cache exposes the second change: 3.
		db.clearCache();
		assertEquals(3, amount(id));
		change.run();
		// The eviction takes effect once this transaction commits, so the next read sees 4.
		TxTemplate.execute(d -> {
			d.evictOnCommit(d.find(Item.class, id));
		});
		assertEquals(4, amount(id));
		assertTrue(db.statistics(), db.statistics().contains("second level cache hits="));
		// The health check must report GOOD, with a description that begins with the connections.
		Health health = Kernel.get(AbstractDbConfig.class).getHealthCheck().check();
		assertEquals("GOOD", health.getState());
		assertTrue(health.getDescription(), health.getDescription().startsWith("conns: "));
	}

	private static Item item(String name, int amount, String born, Status status, Boolean active) {
		Item item = new Item(name, amount, status);
		// A null date string leaves born unset, as for cherry.
		item.born = born == null ? null : DateUtils.getDate(born);
		item.active = active;
		return item;
	}

	private static int amount(Long id) {
		// Each read runs in its own transaction, so the cache is consulted across transactions.
		return TxTemplate.execute(d -> d.find(Item.class, id).amount);
	}

	private static long count() {
		return TxTemplate.execute(d -> { return d.count(Item.class); });
	}

	private static String list(String... filters) {
		List<SqlFilter> list = new ArrayList<>();
		for (String filter : filters) list.add(SqlFilterFactory.get(new JSONObject(filter)));
		// Sorted by name ascending with at most 10 rows, so the expected strings list names
		// alphabetically.
		return TxTemplate.execute(d -> { return d.list(Item.class, 0, 10, "name", "asc", list).toString(); });
	}
}
