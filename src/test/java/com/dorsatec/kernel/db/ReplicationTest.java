/*
 * Tests replication from this kernel, on kernel_test, to an upstream kernel started in a child JVM
 * on kernel_test2, and also tests the per-request transaction of the web layer. Class setup starts
 * the child, waits for its HTTP port and clears stale replicate.queue messages. It then starts
 * this kernel with replication.upstream pointing at the child. The replication test writes locally
 * in several ways, then polls the upstream database directly over JDBC until its d_item rows
 * match.
 */
package com.dorsatec.kernel.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TxCallback;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.Db.Item;
import com.dorsatec.kernel.db.Db.Status;
import com.dorsatec.kernel.db.dao.DAO;
import com.dorsatec.kernel.db.dao.ManualReplicator;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.web.OpenSessionInView;
import com.dorsatec.utils.Identifiable;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Replication between two kernels on loopback: this one on kernel_test replicates to an upstream kernel on
 * kernel_test2, run in a JVM of its own (Upstream below). OpenSessionFilter is tried on this one.
 */
public class ReplicationTest {

	/**
	 * Inserted in the replicated transaction below. The upstream check reads only d_item, so its
	 * rows are never compared.
	 */
	@Entity(name = "Secret") @Table(name = "d_secret") @Replicate(false)
	public static class Secret implements Identifiable {
		@Id @GeneratedValue public Long id;
		@Override public Long getId() { return id; }
	}

	/** A resource that writes in the request's transaction, opened by OpenSessionFilter. */
	@Service @Path("items") @OpenSessionInView
	public static class Items {
		@PUT @Path("{name}")
		public String put(@PathParam("name") String name) {
			DbManager db = Kernel.get(DbManager.class);
			// There is no TxTemplate here: the transaction comes from @OpenSessionInView.
			db.insert(new Item(name, 0, null));
			if (name.startsWith("failed")) throw new IllegalStateException(name);
			if (name.startsWith("marked")) db.setException(new Exception(name));
			return "" + db.isTxActive();
		}
	}

	/** The upstream node: a kernel with the web role on kernel_test2, keys offset 2 modulo 10. */
	public static class Upstream {
		/**
		 * Takes the HTTP port as its only argument. The key offset of 2 modulo 10 is checked at
		 * the end of changesReachTheUpstreamNode.
		 */
		public static void main(String[] args) throws Exception {
			System.setProperty("startup.roles", "core,db,messaging,web");
			System.setProperty("http.port", args[0]);
			System.setProperty("http.hostname", "127.0.0.1");
			System.setProperty("replication.increment", "10");
			System.setProperty("replication.offset", "2");
			Db.start(Db.PG, "kernel_test2");
			// runs until the test ends it, or its own end of the pipe closes
			while (System.in.read() >= 0) { }
			System.exit(0);
		}
	}

	/**
	 * upstream is the child JVM, ended in stop. base is the URL prefix of this kernel's Items
	 * resource.
	 */
	private static Process upstream;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		int upstreamPort = freePort(), port = freePort();
		// Uses the same Java and class path as this JVM, with java.lang opened, and writes all
		// output to upstream.log.
		upstream = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), Upstream.class.getName(), "" + upstreamPort)
				.redirectErrorStream(true).redirectOutput(new File("upstream.log")).start();
		// Polls every 100 ms for about 60 seconds, failing early if the child has exited.
		for (int i = 0; !listening(upstreamPort); i++) {
			if (i > 600 || !upstream.isAlive()) fail("upstream did not start, see upstream.log");
			Thread.sleep(100);
		}
		// Recreates d_secret and, if message_store exists, deletes pending replicate.queue
		// messages left by earlier runs.
		Db.sql(Db.PG, "kernel_test", "DROP TABLE IF EXISTS d_secret", "CREATE TABLE d_secret (id BIGSERIAL PRIMARY KEY)",
				"DO $$ BEGIN IF to_regclass('message_store') IS NOT NULL THEN DELETE FROM message_store WHERE queueId = 'replicate.queue'; END IF; END $$");
		// Set before Db.start, which is when this kernel reads them.
		System.setProperty("startup.roles", "core,db,messaging,web");
		System.setProperty("http.port", "" + port);
		System.setProperty("http.hostname", "127.0.0.1");
		System.setProperty("replication.upstream", "http://127.0.0.1:" + upstreamPort + "/rest");
		// the queue's retry scan, which sends what ManualReplicator stores, every second from the start
		System.setProperty("message.retry.check.interval", "1");
		System.setProperty("schedule.delay", "1");
		base = "http://127.0.0.1:" + port + "/rest/items/";
		Db.start(Db.PG, "kernel_test", Secret.class, Items.class);
	}

	@AfterClass
	public static void stop() throws Exception {
		// Cleared so that later code in the same JVM does not inherit the one-second intervals.
		System.clearProperty("message.retry.check.interval");
		System.clearProperty("schedule.delay");
		try {
			Db.stop();
		} finally {
			// Runs even if Db.stop fails. waitFor blocks until the child has exited.
			upstream.destroy();
			upstream.waitFor();
		}
	}

	@Test
	public void changesReachTheUpstreamNode() throws Exception {
		// one Tx.commit per transaction, sent after the local commit
		AtomicInteger commits = new AtomicInteger();
		Thread test = Thread.currentThread();
		// Counts only commits on the test thread, so transactions on other threads are left out.
		Kernel.get(MessageBus.class).addSyncListener("Tx.commit", m -> { if (Thread.currentThread() == test) commits.incrementAndGet(); });
		TxTemplate.execute(d -> {
			DAO<Item> dao = d.getDao(Item.class);
			dao.createAll(new Item("apple", 1, Status.OPEN), new Item("banana", 2, Status.OPEN), new Item("cherry", 3, Status.OPEN));
			d.insert(new Secret());
		});
		// Three items and a secret in one transaction give exactly one commit.
		assertEquals(1, commits.get());
		try {
			TxTemplate.execute((TxCallback) d -> {
				// Rolled back, so it must never appear upstream. The upstream query would show it.
				d.insert(new Item("rolled back", 4, null));
				throw new IllegalStateException();
			});
		} catch (IllegalStateException expected) {
		}
		TxTemplate.execute(d -> {
			Item banana = d.resolve(Item.class, "banana");
			banana.amount = 20;
			// An entity update, a removal, an HQL update and a native SQL update, all in one
			// transaction.
			d.getDao(Item.class).update(banana);
			d.getDao(Item.class).remove(d.resolve(Item.class, "apple"));
			d.execute("UPDATE Item SET status = :s WHERE name = :n", "s", Status.DONE, "n", "banana");
			d.executeSQL("UPDATE d_item SET active = ? WHERE name = ?", true, "cherry");
		});
		// This changes cherry only upstream, so the local expected text is patched from amount=3
		// to 30.
		Kernel.get(ManualReplicator.class).sql("UPDATE d_item SET amount = 30 WHERE name = 'cherry'");
		String expected = TxTemplate.execute(d -> {
			return d.querySql("SELECT id, name, amount, status, active FROM d_item WHERE name IN ('banana', 'cherry') ORDER BY id").toString();
		}).replace("amount=3,", "amount=30,");
		String rows = null;
		// Up to 300 polls of 100 ms, stopping once the upstream rows match.
		for (int i = 0; i < 300 && !expected.equals(rows); i++) {
			Thread.sleep(100);
			// Leaves out names starting with "web ", which the other test inserts.
			rows = upstreamRows("SELECT id, name, amount, status, active FROM d_item WHERE name NOT LIKE 'web %' ORDER BY id");
		}
		assertEquals(expected, rows);
		// the upstream node's own keys step by 10 from offset 2, so a node with another offset never meets them
		assertEquals("[{r=2}]", upstreamRows("SELECT nextval('d_item_id_seq') % 10 AS r"));
	}

	@Test
	public void openSessionFilterCommitsOrRollsBackTheRequest() throws Exception {
		assertEquals(200, put("web ok"));
		assertEquals(500, put("failed web"));
		// The status is not checked, but the recorded exception must roll the row back.
		put("marked web");
		assertEquals("[{name=web ok}]", TxTemplate.execute(d -> {
			return d.querySql("SELECT name FROM d_item WHERE name LIKE '%web%'").toString();
		}));
	}

	private static int put(String name) throws Exception {
		// Spaces in the name are encoded as %20 for the path.
		HttpURLConnection c = (HttpURLConnection) new URL(base + name.replace(" ", "%20")).openConnection();
		c.setRequestMethod("PUT");
		return c.getResponseCode();
	}

	/**
	 * Reads kernel_test2 with the kernel user and formats each row as {label=value, ...}, so the
	 * text can be compared with local querySql results.
	 */
	private static String upstreamRows(String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/kernel_test2", "kernel", "kernel");
				ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append(i > 1 ? ", " : "{").append(rs.getMetaData().getColumnLabel(i)).append('=').append(rs.getObject(i));
				}
				rows.add(row.append('}').toString());
			}
		}
		return rows.toString();
	}

	private static int freePort() throws Exception {
		// Binding port 0 lets the system choose a free port, which is released when the socket
		// closes.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static boolean listening(int port) {
		// True once a connection to the port succeeds.
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
