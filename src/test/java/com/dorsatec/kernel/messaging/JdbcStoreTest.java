/*
 * Runs persistent message queues against the JDBC store on a local PostgreSQL database and checks
 * retries, dead letters and reprocessing. Each test calls start, which sets system properties with
 * Kit.props, confirms that the bound MessagePersister is the JDBC one and clears the named queue.
 * The @After method stops the kernel and clears the properties. Listeners record what they see in
 * the got list from other threads, and the test polls that list with Kit.waitFor.
 */
package com.dorsatec.kernel.messaging;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.messaging.dispatchers.persistence.JDBCMessagePersister;
import com.dorsatec.kernel.messaging.dispatchers.persistence.MessagePersister;
import com.dorsatec.utils.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

/** Persistent queues in the JDBC store: table message_store on PostgreSQL (kernel_test), with the roles messaging and db. */
public class JdbcStoreTest {

	/**
	 * CopyOnWriteArrayList is used because consumer threads add to the list while the test thread
	 * reads it.
	 */
	private final List<Object> got = new CopyOnWriteArrayList<>();

	@After
	public void stop() {
		Kit.stop();
	}

	/** Starts the kernel; retries are checked every second and wait 1 second, at most 1 of them. */
	private MessageBus start(String queue) {
		// message.retry.max is 1 here, so a message gets its first attempt plus one retry before
		// it becomes a dead letter, which is why got holds two "v" entries.
		Kit.props("startup.roles", "core,db,messaging", "db.type", "postgresql", "db.host", "127.0.0.1", "db.database", "kernel_test",
				"db.user", "kernel", "db.pass", "kernel", "schedule.delay", "1", "message.retry.check.interval", "1",
				"message.retry.intervals", "1", "message.retry.min.interval", "0", "message.retry.max", "1");
		Kernel.instance().start("com.dorsatec.kernel.messaging,com.dorsatec.kernel.db");
		assertTrue(Kernel.get(MessagePersister.class) instanceof JDBCMessagePersister);
		// A null queue skips the clear, so a restarted kernel keeps the dead letter stored by the
		// run before.
		if (queue != null)
			Kernel.get(MessagePersister.class).clear(queue);
		return Kernel.get(MessageBus.class);
	}

	@Test
	public void retriesKeepHeadersThenDeadLetterIsReprocessed() {
		MessageBus bus = start("JQ");
		// The counter starts at 2, so the first two deliveries throw and the third, after
		// reprocess, succeeds.
		AtomicInteger failures = new AtomicInteger(2);
		bus.addPersistentListener("job", "JQ", m -> {
			// The header k is recorded on every attempt to show that retries keep the headers sent
			// with the message.
			got.add(((Message) m).getHeaders().get("k"));
			if (failures.getAndDecrement() > 0)
				throw new IllegalStateException("fails");
		});
		bus.send("job", "x", Utils.map("k", "v"));
		MessageQueue q = bus.getQueue("JQ");
		assertTrue(Kit.waitFor(() -> q.getDead() == 1));
		assertEquals(asList("v", "v"), got);

		q.reprocess();
		assertTrue(Kit.waitFor(() -> got.size() == 3));
		// After the successful reprocess, no message in the queue is left dead or persisted.
		assertTrue(Kit.waitFor(() -> q.getDead() == 0 && q.getPersistedRealTime() == 0));
	}

	/** An Error ends the retries of a stored message: it becomes a dead letter, also after a restart, until reprocessed. */
	@Test
	public void fatalErrorMakesADeadLetter() {
		MessageBus bus = start("JF");
		AtomicInteger attempts = new AtomicInteger();
		// The same listener is registered again after the restart, so attempts keeps counting
		// across both kernels. Attempt 1 throws an exception, attempt 2 throws an Error, and
		// attempt 3 succeeds.
		MessageListener listener = m -> {
			got.add(((Message) m).getValue());
			int attempt = attempts.incrementAndGet();
			if (attempt == 1)
				throw new IllegalStateException("fails");
			if (attempt == 2)
				throw new AssertionError("fatal");
		};
		bus.addPersistentListener("job", "JF", listener);
		bus.send("job", "x");
		assertTrue(Kit.waitFor(() -> bus.getQueue("JF").getDead() == 1));
		// Only the kernel is stopped and the properties are kept, so start(null) can bring it back
		// against the same table.
		Kernel.instance().stop();

		MessageBus again = start(null);
		again.addPersistentListener("job", "JF", listener);
		// The wait spans several retry checks. got still holding two values shows the stored dead
		// letter was not retried after the restart.
		Utils.sleep(2500);
		assertEquals(asList("x", "x"), got);
		again.getQueue("JF").reprocess();
		assertTrue(Kit.waitFor(() -> got.size() == 3));
		assertEquals("x", got.get(2));
	}
}
