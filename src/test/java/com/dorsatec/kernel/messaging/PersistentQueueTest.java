/*
 * Tests persistent queues on a node without a database, where the kernel uses the LevelDB store
 * and, when enabled, a journal. start sets short retry settings through Kit.props, optionally
 * wipes every stored message, and returns the bus. Kit.stop in @After stops the kernel and clears
 * the properties. Tests that restart call Kernel.instance().stop() themselves and pass false so
 * the stored data survives. Listeners record into got or local counters from consumer threads, and
 * the test thread polls them, or waits a fixed time when it must show that nothing more happens.
 */
package com.dorsatec.kernel.messaging;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.messaging.dispatchers.persistence.LevelDBMessagePersister;
import com.dorsatec.kernel.messaging.dispatchers.persistence.MessagePersister;
import com.dorsatec.kernel.messaging.handlers.PersistentMessageQueue;
import com.dorsatec.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/** Persistent queues in the LevelDB store (folder persisted-messages) and the journal, on a node without a database. */
public class PersistentQueueTest {

	private final List<Object> got = new CopyOnWriteArrayList<>();

	@After
	public void stop() {
		Kit.stop();
	}

	/** Starts the kernel; retries are checked every second and wait 1 second, at most 2 of them. */
	private MessageBus start(boolean clear, String... props) {
		// These defaults are set for every test. The next Kit.props call sets keys again, so a
		// test can override them, for example with intervals of 1,4, a check interval of 600, or
		// per-queue keys such as message.retry.max.D.
		Kit.props("startup.roles", "-db", "schedule.delay", "1", "message.retry.check.interval", "1",
				"message.retry.intervals", "1", "message.retry.min.interval", "0", "message.retry.max", "2");
		Kit.props(props);
		Kernel.instance().start("com.dorsatec.kernel.messaging", Kit.NoDb.class);
		// Clearing is needed because the store outlasts the kernel, and restart tests pass false
		// to keep it.
		if (clear)
			Kernel.get(MessagePersister.class).clearAllMessages();
		return Kernel.get(MessageBus.class);
	}

	private static Object value(Object message) {
		return ((Message) message).getValue();
	}

	/**
	 * The interrupt flag is restored rather than swallowed, so a consumer thread blocked here can
	 * still see that it was interrupted.
	 */
	private static void await(CountDownLatch latch) {
		try {
			latch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Test
	public void retriesThenDeadLetterThenReprocess() {
		// Retry intervals of 1 and then 4 seconds make the second wait longer than the first,
		// which the attempt timestamps check.
		MessageBus bus = start(true, "message.retry.intervals", "1,4");
		List<Long> attempts = new CopyOnWriteArrayList<>();
		AtomicBoolean failing = new AtomicBoolean(true);
		bus.addPersistentListener("job", "Q", m -> {
			attempts.add(System.currentTimeMillis());
			if (failing.get())
				throw new IllegalStateException("fails");
		});
		bus.send("job", "x");
		MessageQueue q = bus.getQueue("Q");
		assertTrue(Kit.waitFor(() -> q.getDead() == 1));
		// Three attempts are expected: the first attempt plus the two retries allowed by
		// message.retry.max 2.
		assertEquals(3, attempts.size());
		assertTrue(attempts.get(2) - attempts.get(1) > attempts.get(1) - attempts.get(0));
		// getFailed counts each failing attempt, 3 here, and the dead letter no longer counts as
		// persisted in real time.
		assertEquals(3, q.getFailed());
		assertEquals(0, q.getPersistedRealTime());

		failing.set(false);
		q.reprocess();
		assertTrue(Kit.waitFor(() -> attempts.size() == 4));
		assertTrue(Kit.waitFor(() -> q.getDead() == 0 && q.getPersistedRealTime() == 0));
	}

	@Test
	public void failsOverOnce() {
		// message.failover.F sends a message that fails on queue F to the backup event. With no
		// retries for F, it fails over after its single attempt.
		MessageBus bus = start(true, "message.failover.F", "backup", "message.retry.max.F", "0");
		// The failoverFrom header names the queue the message came from, which gives "x from F".
		bus.addSyncListener("backup", m -> got.add(value(m) + " from " + ((Message) m).getHeaders().get("failoverFrom")));
		bus.addPersistentListener("job", "F", m -> {
			throw new IllegalStateException("fails");
		});
		bus.send("job", "x");
		assertTrue(Kit.waitFor(() -> !got.isEmpty()));
		// The wait spans several retry checks, to show the failover happens once and F does not
		// retry the message.
		Utils.sleep(2500);
		assertEquals(asList("x from F"), got);
		assertEquals(1, bus.getQueue("F").getFailed());
		assertEquals(0, bus.getQueue("F").getPersistedRealTime());
	}

	/** With no retries allowed, a failed message is a dead letter after one attempt; so is one that throws an Error, and both are reprocessed. */
	@Test
	public void deadLettersAreFinalUntilReprocessed() {
		// Only D has retries turned off, while E keeps the default of 2. Even so, E's Error on its
		// second attempt ends its retries, so it is dead after two attempts.
		MessageBus bus = start(true, "message.retry.max.D", "0");
		bus.addPersistentListener("d", "D", m -> {
			got.add(value(m));
			// Only D's first attempt fails, so the reprocessed delivery succeeds.
			if (got.size() == 1)
				throw new IllegalStateException("fails");
		});
		AtomicInteger attempts = new AtomicInteger();
		bus.addPersistentListener("e", "E", m -> {
			int attempt = attempts.incrementAndGet();
			if (attempt == 1)
				throw new IllegalStateException("fails");
			if (attempt == 2)
				throw new AssertionError("fatal");
		});
		bus.send("d", "x");
		bus.send("e", "x");
		assertTrue(Kit.waitFor(() -> bus.getQueue("D").getDead() == 1 && bus.getQueue("E").getDead() == 1));
		Utils.sleep(2500);
		assertEquals(asList("x"), got);
		assertEquals(2, attempts.get());

		bus.getQueue("D").reprocess();
		bus.getQueue("E").reprocess();
		// Reprocessing delivers each dead letter once more: D's second value, and E's third
		// attempt, which succeeds.
		assertTrue(Kit.waitFor(() -> got.size() == 2 && attempts.get() == 3));
	}

	/** A retry pass that fails on the store leaves the later passes free to run. */
	@Test
	public void retriesGoOnAfterTheStoreFails() throws Exception {
		// A check interval of 600 seconds keeps scheduled retry passes out of the way, so the test
		// drives q.retry by hand.
		MessageBus bus = start(true, "message.retry.check.interval", "600");
		AtomicBoolean first = new AtomicBoolean(true);
		bus.addPersistentListener("job", "L", m -> {
			if (first.getAndSet(false))
				throw new IllegalStateException("fails");
			got.add(value(m));
		});
		PersistentMessageQueue q = (PersistentMessageQueue) bus.getQueue("L");
		LevelDBMessagePersister store = (LevelDBMessagePersister) Kernel.get(MessagePersister.class);
		// With the store stopped, the retry pass on its own thread is expected to throw, and any
		// RuntimeException there is caught.
		store.stop();
		Thread pass = new Thread(() -> {
			try {
				q.retry();
			} catch (RuntimeException expected) {
			}
		});
		pass.start();
		pass.join();
		// Once the store is restarted, each poll runs a retry pass by hand. got holding x shows
		// that passes after the failed one still deliver a message whose first attempt failed.
		store.start();
		bus.send("job", "x");
		assertTrue(Kit.waitFor(() -> {
			q.retry();
			return got.contains("x");
		}));
	}

	/** A consumer interrupted while it waits for a message ends. */
	@Test
	public void interruptedConsumerEnds() {
		MessageBus bus = start(true);
		// Threads present before the listener is added are excluded, so only the new queue's
		// consumer is interrupted.
		Set<Thread> before = consumers();
		bus.addPersistentListener("job", "I", m -> { });
		assertTrue(Kit.waitFor(() -> consumers().size() > before.size()));
		Set<Thread> started = consumers();
		started.removeAll(before);
		started.forEach(Thread::interrupt);
		Utils.sleep(500);
		// retainAll keeps only interrupted threads that are still consumers, so an empty set means
		// every one of them ended.
		started.retainAll(consumers());
		assertEquals(new HashSet<>(), started);
	}

	/**
	 * Returns every live thread whose current stack contains a frame of a class whose name ends in
	 * $QueueConsumer.
	 */
	private static Set<Thread> consumers() {
		Set<Thread> threads = new HashSet<>();
		Thread.getAllStackTraces().forEach((thread, stack) -> {
			for (StackTraceElement e : stack)
				if (e.getClassName().endsWith("$QueueConsumer"))
					threads.add(thread);
		});
		return threads;
	}

	/** A message of a cleared queue stays gone when its state is updated afterwards. */
	@Test
	public void clearedMessagesStayGone() {
		start(true);
		MessagePersister store = Kernel.get(MessagePersister.class);
		// Message id 7 is looked up again below. The update after the clear must not bring it back
		// into queue C.
		Message msg = new Message(7, "job", "x", new HashMap<>());
		store.persist("C", msg);
		store.clear("C");
		store.update(msg);
		assertEquals(0, store.getPersisted("C"));
		assertEquals(null, store.get("C", 7));
	}

	@Test
	public void queuesSharingAPrefix() {
		MessageBus bus = start(true);
		// A.b is a prefix of A.bc. The failing message stored for A.bc must not be counted under
		// A.b.
		bus.addPersistentListener("x", "A.b", m -> { });
		bus.addPersistentListener("y", "A.bc", m -> {
			throw new IllegalStateException("fails");
		});
		bus.send("y", "1");
		assertTrue(Kit.waitFor(() -> bus.getQueue("A.bc").getPersistedRealTime() == 1));
		assertEquals(0, bus.getQueue("A.b").getPersistedRealTime());
	}

	@Test
	public void retriesFetchNoMoreThanTheFreeSlots() {
		// message.max.size 2 caps the memory queue at two messages, as the counts of 2 queued and
		// 2 persisted show.
		MessageBus bus = start(true, "message.max.size", "2", "message.queue.full.ratio", "0");
		CountDownLatch release = new CountDownLatch(1);
		bus.addPersistentListener("job", "S", m -> {
			if ("block".equals(value(m)))
				await(release);
			got.add(value(m));
		});
		// "block" is sent first and alone, then the test pauses, so the consumer already holds it
		// before 1 to 4 arrive.
		bus.send("job", "block");
		Utils.sleep(200);
		for (String v : asList("1", "2", "3", "4"))
			bus.send("job", v);
		// "block" holds the consumer, 1 and 2 fill the memory queue, 3 and 4 overflow to the store,
		// and the retry passes find no free slot for them
		Utils.sleep(2500);
		MessageQueue q = bus.getQueue("S");
		assertEquals(2, q.getQueued());
		assertEquals(2, q.getPersistedRealTime());
		release.countDown();
		// Releasing the consumer lets all five through: block, the two queued values, and the two
		// fetched back from the store.
		assertTrue(Kit.waitFor(() -> got.size() == 5));
	}

	/** A message retried into the memory queue when the kernel stops is retried after the next start. */
	@Test
	public void storedMessagesSurviveARestart() {
		MessageBus bus = start(true);
		AtomicBoolean first = new AtomicBoolean(true);
		CountDownLatch never = new CountDownLatch(1);
		bus.addPersistentListener("job", "R", m -> {
			if ("slow".equals(value(m)))
				await(never);
			else if (first.getAndSet(false))
				throw new IllegalStateException("fails");
		});
		// m goes first and fails, so it is kept for a retry, and slow then occupies the consumer.
		bus.send("job", "m");
		Utils.sleep(200);
		bus.send("job", "slow"); // holds the consumer while m is retried into the memory queue
		// getQueued reaching 1 means a retry has put m back into the memory queue behind slow just
		// before the kernel stops.
		assertTrue(Kit.waitFor(() -> bus.getQueue("R").getQueued() == 1));
		Kernel.instance().stop();

		// Passing false keeps the store, so m, lost from memory at the stop, comes back from it to
		// the new listener.
		MessageBus again = start(false);
		again.addPersistentListener("job", "R", m -> got.add(value(m)));
		assertTrue(Kit.waitFor(() -> got.contains("m")));
	}

	/** The node stops while a journaled message is being handled; after the next start it is handled again. */
	@Test
	public void journalRecoversUnfinishedMessages() throws Exception {
		// The journal folder is deleted first so that entries from an earlier run are not
		// recovered.
		FileUtils.deleteDirectory(new File(Utils.workingDir(), "journal"));
		CountDownLatch never = new CountDownLatch(1);
		// The journal is enabled and the minimum retry interval is long, so within the wait x is
		// expected back through the journal rather than a retry.
		MessageBus bus = start(true, "messaging.journal.disable", "false", "message.retry.min.interval", "1000");
		// The listener never returns, so x is still being handled when the kernel stops 300 ms
		// later.
		bus.addPersistentListener("job", "J", m -> await(never));
		bus.send("job", "x");
		Utils.sleep(300);
		Kernel.instance().stop();

		MessageBus again = start(false, "messaging.journal.disable", "false", "message.retry.min.interval", "1000");
		again.addPersistentListener("job", "J", m -> got.add(value(m)));
		// got must equal exactly [x]: the message is recovered once, not twice.
		assertTrue(Kit.waitFor(() -> got.equals(asList("x"))));
	}
}
