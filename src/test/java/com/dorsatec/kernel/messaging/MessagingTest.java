/*
 * Exercises the message bus on a node started without the db role, where Kit.NoDb binds
 * DbManagerStub as the DbManager. Tests register listeners directly or through @Observer methods
 * on services, send events, and compare the shared log list. @Before empties that list, and
 * asynchronous consumers may append to it from other threads, so those results are awaited with
 * Kit.waitFor. The tests cover name lists, wildcard patterns, LOCAL and REPLICATED filters,
 * @Unwrap and @Timeout, observers ending with their service, and asynchronous sends inside a
 * committed or rolled-back transaction.
 */
package com.dorsatec.kernel.messaging;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TxCallback;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.Utils;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;

/** Publish and subscribe, observers and a node without a database (DbManagerStub, LevelDB store). */
public class MessagingTest {

	static final List<String> log = new CopyOnWriteArrayList<>();

	/**
	 * These event definitions are registered by passing the class to start. replicate = false on
	 * Order.secret is what keeps that event from the order.* listener in publishAndSubscribe.
	 */
	@EventDef("Order.created") @EventDefs({@EventDef("Order.paid"), @EventDef(value = "Order.secret", replicate = false)})
	public static class Events { }

	public static class Unwrapped implements MessageListener<String> {
		@Unwrap public void newMessage(String s) { log.add("unwrapped " + s); }
	}

	public static class Slow implements MessageListener<String> {
		@Unwrap @Timeout("100ms") public void newMessage(String s) { Utils.sleep(5000); }
	}

	/**
	 * The observers mirror the listener kinds tested below: a comma list, a wildcard, an
	 * asynchronous one and a persistent one. The persistent one gets its own queue, named
	 * Shop.persistent.
	 */
	@Service
	public static class Shop {
		@Observer(value = "a, b", async = false) public void ab(String s) { log.add("ab " + s); }
		@Observer(value = "Order.*", async = false) public void order(String s) { log.add("order " + s); }
		@Observer("async") public void async(String s) { log.add("async " + s); }
		@Observer(value = "persistent", persistent = true) public void persistent(String s) { log.add("persistent " + s); }
	}

	@Service @AutoStart
	public static class Worker {
		@Observer("job") public void async(String s) { log.add("async " + s); }
		@Observer(value = "job", persistent = true) public void persistent(String s) { log.add("persistent " + s); }
	}

	@Before
	public void clear() {
		log.clear();
	}

	@After
	public void stop() {
		Kit.stop();
	}

	private MessageBus start(Class... classes) {
		// "-db" leaves the db role out, which is why each test passes Kit.NoDb to bind
		// DbManagerStub.
		Kit.props("startup.roles", "-db", "schedule.delay", "1");
		Kernel.instance().start("com.dorsatec.kernel.messaging", classes);
		return Kernel.get(MessageBus.class);
	}

	private static Object value(Object message) {
		return ((Message) message).getValue();
	}

	@Test
	public void publishAndSubscribe() {
		MessageBus bus = start(Events.class, Kit.NoDb.class);
		bus.addSyncListener("a, b", m -> log.add("ab " + value(m)));
		// The pattern is lower case, yet it receives Order.paid, so matching here ignores case.
		bus.addSyncListener("order.*", m -> log.add("order " + ((Message) m).getEvent()));
		// The (LOCAL) and (REPLICATED) suffixes filter by origin. Message 1 reaches only the LOCAL
		// listener, and message 5, sent with the replicated header, reaches only the REPLICATED
		// one.
		bus.addSyncListener("a(LOCAL)", m -> log.add("local"));
		bus.addSyncListener("a(REPLICATED)", m -> log.add("replicated " + ((Message) m).isReplicated()));
		bus.addSyncListener("u", new Unwrapped());
		bus.addListener("async", m -> log.add("async " + value(m)));
		bus.send("a", "1");
		bus.send("b", "2");
		bus.send("Order.paid", "3");
		bus.send("Order.secret", "4"); // not replicated, so no pattern matches it
		bus.send("a", "5", Utils.map("replicated", true));
		bus.send("u", "6");
		bus.send("async", "7");
		// Eight entries are expected: one per send except Order.secret, plus one extra each for
		// messages 1 and 5, so 6 + 2 = 8.
		assertTrue(Kit.waitFor(() -> log.size() == 8));
		assertEquals(asList("ab 1", "local", "ab 2", "order Order.paid", "ab 5", "replicated true", "unwrapped 6", "async 7"), log);

		bus.addSyncListener("slow", new Slow());
		try {
			bus.send("slow", "x");
			fail();
		} catch (RuntimeException e) {
			// The timeout reaches the sender as a RuntimeException whose message says the handler
			// did not complete in time.
			assertTrue(e.getMessage(), e.getMessage().contains("did not complete within"));
		}
	}

	@Test
	public void patternAfterACommaAndSpace() {
		MessageBus bus = start(Events.class, Kit.NoDb.class);
		// The space after the comma must not become part of the second pattern, or Order.paid
		// would be missed.
		bus.addSyncListener("a, order.*", m -> log.add(((Message) m).getEvent()));
		bus.send("a", "1");
		bus.send("Order.paid", "2");
		assertEquals(asList("a", "Order.paid"), log);
	}

	@Test
	public void observersStopWithTheirService() {
		MessageBus bus = start(Events.class, Kit.NoDb.class, Shop.class);
		Shop shop = Kernel.get(Shop.class);
		for (String event : asList("a", "b", "Order.created", "async", "persistent"))
			bus.send(event, event);
		assertTrue(Kit.waitFor(() -> log.size() == 5));
		assertEquals(new HashSet<>(asList("ab a", "ab b", "order Order.created", "async async", "persistent persistent")), new HashSet<>(log));
		assertNotNull(bus.getQueue("Shop.persistent"));

		// Destroying the service must remove all four of its observers, so nothing is logged even
		// after half a second for asynchronous delivery.
		Kernel.destroy(shop);
		log.clear();
		for (String event : asList("a", "b", "Order.created", "async", "persistent"))
			bus.send(event, event);
		Utils.sleep(500);
		assertEquals(asList(), log);
	}

	/** A service destroyed after the message bus has gone stops without an error. */
	@Test
	public void observersStopAfterTheBus() {
		start(Events.class, Kit.NoDb.class, Shop.class);
		Shop shop = Kernel.get(Shop.class);
		// The bus is removed before the service, so destroying Shop must cope with no bus being
		// present. The test passes if no exception escapes.
		Kernel.container().unregisterService(MessageBusImpl.class);
		Kernel.destroy(shop);
	}

	@Test
	public void nodeWithoutDatabase() {
		MessageBus bus = start(Kit.NoDb.class, Worker.class);
		// The send happens inside a transaction run through DbManagerStub. Both Worker observers
		// and the commit callback must run, in any order, hence containsAll.
		TxTemplate.execute((TxCallback) db -> {
			bus.send("job", "x");
			db.onCommit(() -> log.add("committed"));
		});
		assertTrue(Kit.waitFor(() -> log.size() == 3));
		assertTrue(log.containsAll(asList("async x", "persistent x", "committed")));
	}

	/** With a DataSource, DbManagerStub holds asynchronous messages until commit, drops them on rollback and then ends the transaction. */
	@Test
	public void stubTransactions() {
		MessageBus bus = start(Kit.NoDb.class);
		PGSimpleDataSource ds = new PGSimpleDataSource();
		ds.setUrl("jdbc:postgresql://127.0.0.1:5432/kernel_test");
		ds.setUser("kernel");
		ds.setPassword("kernel");
		Kernel.bind(DataSource.class).toSingleton(ds);
		bus.addListener("job", m -> log.add("got " + value(m)));
		TxTemplate.execute((TxCallback) db -> {
			bus.send("job", "held");
			// The listener would have had time to run by now. An empty log after 300 ms shows the
			// message is held until the transaction commits.
			Utils.sleep(300);
			assertEquals(asList(), log);
		});
		assertTrue(Kit.waitFor(() -> log.size() == 1));
		try {
			TxTemplate.execute((TxCallback) db -> {
				bus.send("job", "rolled back");
				throw new IllegalStateException();
			});
			fail();
		} catch (IllegalStateException expected) {
		}
		// After the rollback no transaction may stay open. The send after it is then delivered,
		// while "rolled back" never reaches the log.
		assertFalse(Kernel.get(DbManager.class).isTxActive());
		bus.send("job", "after");
		assertTrue(Kit.waitFor(() -> log.size() == 2));
		assertEquals(asList("got held", "got after"), log);
	}
}
