package com.dorsatec.kernel.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorsatec.kernel.DbManagerStub;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.messaging.EventDef;
import com.dorsatec.kernel.messaging.EventDefs;
import com.dorsatec.kernel.messaging.Message;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.messaging.MessageListener;
import com.dorsatec.kernel.monitoring.HealthService;
import com.hazelcast.core.Hazelcast;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * A cluster of two members: this JVM and a peer JVM running main() below. Hazelcast's multicast join
 * must never leave the machine, so the build leaves this test out (pom.xml) and .ci/run runs it
 * alone inside a private network namespace.
 */
@EventDefs({ @EventDef("Test.ping"), @EventDef("Test.pong") })
public class ClusterTest {

	static void startMember() {
		System.setProperty("hazelcast.phone.home.enabled", "false");
		System.setProperty("cluster.enable", "true");
		System.setProperty("cluster.ip", "127.0.0.1");
		System.setProperty("cluster.name", "kernel-test");
		System.setProperty("cluster.multicast", "224.2.2.9");
		// open-source Hazelcast accepts the encryption settings, but encrypts nothing
		System.setProperty("cluster.password", "secret");
		System.setProperty("startup.roles", "-db");
		Kernel.bind(DbManager.class).toClass(DbManagerStub.class);
		Kernel.instance().start("com.dorsatec.kernel.ClusterService,com.dorsatec.kernel.monitoring,com.dorsatec.kernel.cluster", ClusterTest.class);
	}

	/** The peer: answers every event it receives from the cluster with a Test.pong. */
	public static void main(String[] args) throws Exception {
		startMember();
		MessageBus bus = Kernel.get(MessageBus.class);
		bus.addSyncListener("Test.ping,Entity.insert", (MessageListener<Message>) m -> bus.send("Test.pong",
				m.getEvent() + " " + m.getValue() + " " + m.getHeaders().get("replicated")));
		Thread.sleep(300_000);
		System.exit(0);
	}

	@Test
	public void twoMembersShareEvents() throws Exception {
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			assertTrue("run only inside a private network namespace, see .ci/run: " + ni, ni.isLoopback());

		File dir = new File("cluster-peer");
		dir.mkdirs();
		Process peer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens=java.base/java.lang=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), ClusterTest.class.getName())
				.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "peer.log")).start();
		try {
			startMember();
			MessageBus bus = Kernel.get(MessageBus.class);
			Set<String> pongs = Collections.synchronizedSet(new HashSet<>());
			bus.addSyncListener("Test.pong", (MessageListener<Message>) m -> pongs.add(m.getValue() + " " + m.getHeaders().get("replicated")));
			for (int i = 0; i < 120 && pongs.size() < 2; i++) {
				bus.send("Test.ping", "hello");
				bus.send("Entity.insert", "row 1");
				Thread.sleep(1000);
			}
			// each side receives the other's events marked replicated
			assertEquals(Set.of("Test.ping hello true true", "Entity.insert row 1 true true"), pongs);
			String report = Kernel.get(HealthService.class).getHealthReport(null).html;
			assertTrue(report, report.contains("<td>Cluster</td><td>GOOD</td>"));
		} finally {
			peer.destroyForcibly().waitFor();
			Kernel.instance().stop();
			for (String p : new String[] { "hazelcast.phone.home.enabled", "cluster.enable", "cluster.ip", "cluster.name", "cluster.multicast", "cluster.password", "startup.roles" })
				System.clearProperty(p);
		}
		// stopping the kernel shuts the member down
		assertTrue(Hazelcast.getAllHazelcastInstances().isEmpty());
	}
}
