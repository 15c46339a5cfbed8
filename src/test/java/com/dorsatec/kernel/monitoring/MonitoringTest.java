/*
 * Checks monitoring: counters, meters, stopwatches and timers in Monitoring, the HTML health
 * report HealthService builds from its checks, and health thresholds. It also checks log counters
 * fed by a logback appender and the roll-up of SamplesSet series. Tests that need the kernel start
 * it without the db role, and @After stops it and clears the two system properties the tests may
 * set. The samples tests use SamplesSet alone: they add values through getCurrent and read the
 * coarser series by name, such as hours, weeks, months and years.
 */
package com.dorsatec.kernel.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbHealthCheck;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.messaging.MessageQueue;
import com.dorsatec.kernel.serialize.SerializeUtils;
import com.dorsatec.utils.apm.LongMeter;
import com.dorsatec.utils.apm.LongTimer;
import com.dorsatec.utils.http.HttpFailoverManager;
import com.zaxxer.hikari.HikariDataSource;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Metrics, health report, log counters and samples, through a started kernel. */
public class MonitoringTest {

	@After
	public void stop() {
		Kernel.instance().stop();
		System.clearProperty("monitoring.enable");
		System.clearProperty("startup.roles");
	}

	private static void start() {
		System.setProperty("startup.roles", "-db");
		Kernel.instance().start("com.dorsatec.kernel.monitoring");
	}

	@Test
	public void metrics() {
		System.setProperty("monitoring.enable", "true");
		start();
		// Each send through the bus raises both the messages counter and the messaging meter.
		// Reading them first keeps the test independent of earlier sends.
		long before = Monitoring.getCounter("messages").getCounter();
		LongMeter sent = Monitoring.getMetric(LongMeter.class, "messaging");
		long sentBefore = sent.getCurrent();
		Kernel.get(MessageBus.class).send("Test.metric", "a");
		Kernel.get(MessageBus.class).send("Test.metric", "b");
		assertEquals(before + 2, Monitoring.getCounter("messages").getCounter());
		assertEquals(sentBefore + 2, sent.getCurrent());

		StopWatch watch = Monitoring.getStopwatch("db query#1");
		watch.start().stop();
		// The stopwatch name is normalised: the space and the # both become underscores.
		assertEquals("db_query_1", watch.getName());
		assertEquals(1, watch.getCounter());
		// getMetricInfo describes the metric registered under the name
		LongTimer timer = Monitoring.getTimer("test.timer", 5);
		timer.add(30);
		assertEquals(timer.toString(), Monitoring.getMetricInfo("test.timer"));
		// An unknown name gives an empty string, not null.
		assertEquals("", Monitoring.getMetricInfo("no.such.metric"));

		// With monitoring.enable false, the getters return the shared NULL objects, yet getGauge
		// still records the name in GAUGES.
		System.setProperty("monitoring.enable", "false");
		assertSame(Counter.NULL, Monitoring.getGauge("test.gauge"));
		assertTrue(Monitoring.GAUGES.containsKey("test.gauge"));
		assertSame(StopWatch.NULL, Monitoring.getStopwatch("test.watch"));
	}

	@Test
	public void healthReportRunsEveryCheck() throws Exception {
		start();
		HealthService health = Kernel.get(HealthService.class);
		// The manager points at port 1 on the local host, with b marked bad. The report is
		// expected to show the Http check as DEGRADED and list b as failed.
		HttpFailoverManager http = new HttpFailoverManager("http://127.0.0.1:1/a", "http://127.0.0.1:1/b");
		http.markBad("http://127.0.0.1:1/b");
		try (HikariDataSource ds = new HikariDataSource()) {
			ds.setJdbcUrl("jdbc:postgresql://127.0.0.1:5432/kernel_test");
			ds.setUsername("kernel");
			ds.setPassword("kernel");
			// The pool name is what DbHealthCheck shows in the report, as the Pool row checks.
			ds.setPoolName("Pool");
			for (HealthCheck check : List.of(new MemoryHealthCheck(), new DiskspaceHealthCheck("Disk", "."), new UptimeCheck(),
					new ClassloaderHealthCheck(), new HttpHealthCheck("Http", http), StaticCheck.check("Version", () -> "1.0 <beta>"),
					new DbHealthCheck(ds)))
				health.addHealthCheck(check);
			HealthService.HealthState state = health.getHealthReport("name");
			// state.html is passed as the assertion message, so a failure prints the whole report.
			assertFalse(state.html, state.bad);
			// The Version value 1.0 <beta> must appear HTML-escaped.
			for (String row : new String[] { "Classes</td><td>GOOD", "Disk</td><td>", "Http</td><td>DEGRADED</td><td>Failed: [http://127.0.0.1:1/b]",
					"Memory</td><td>GOOD", "Pool</td><td>GOOD</td><td>conns: ", "Uptime</td><td>GOOD", "Version</td><td>GOOD</td><td>1.0 &lt;beta&gt;" })
				assertTrue(row, state.html.contains("<td>" + row));
			// Rows follow name order, not the order the checks were added: Classes, added fourth,
			// is listed before Memory, added first.
			assertTrue(state.html, state.html.indexOf("<td>Classes") < state.html.indexOf("<td>Memory"));

			// the memory row tells the heap in use, as its percentage does
			Matcher m = Pattern.compile("<td>Memory</td><td>GOOD</td><td>(\\S+ \\S+) of (\\S+ \\S+)\\((\\d+)%\\)").matcher(state.html);
			assertTrue(state.html, m.find());
			assertEquals(Integer.parseInt(m.group(3)), 100 * bytes(m.group(1)) / bytes(m.group(2)), 5);

			// a check that throws is reported bad, and one bad check makes the whole state bad
			health.addHealthCheck(StaticCheck.check("Broken", () -> { throw new IllegalStateException("no value"); }));
			state = health.getHealthReport("state");
			assertTrue(state.bad);
			assertTrue(state.html, state.html.contains("<tr class=\"bad\"><td>Broken</td><td>BAD</td><td>java.lang.IllegalStateException: no value"));
			assertTrue(state.html, state.html.indexOf("<td>Broken") < state.html.indexOf("<td>Http"));
		}
	}

	/**
	 * Turns a size such as "2.0 GB" into bytes, using the unit's position in the list as the power
	 * of 1024, so 2.0 GB is 2.0 × 1024³ = 2147483648.
	 */
	private static double bytes(String size) {
		String[] parts = size.split(" ");
		return Double.parseDouble(parts[0]) * Math.pow(1024, List.of("B", "KB", "MB", "GB", "TB").indexOf(parts[1]));
	}

	@Test
	public void messageQueueHealthWeighsPendingAndDeadByProcessed() {
		start();
		// The overrides fix the cluster and queued counts at zero and processed at 1000, so only
		// the persisted and dead values set below drive the check.
		MessageQueue queue = new MessageQueue("Q") {
			public long getClusterPersisted() { return 0; }
			public long getClusterDead() { return 0; }
			public long getQueued() { return 0; }
			public int getProcessed() { return 1000; }
		};
		Kernel.get(MessageBus.class).getQueues().add(queue);
		// With 1000 processed, 3 persisted is GOOD and 30 is DEGRADED, and adding 60 dead makes
		// the state BAD.
		HealthCheck check = new MessageQueueHealthCheck("Queue", "Q", 5, 1);
		queue.setPersisted(3);
		assertEquals("GOOD", check.check().getState());
		queue.setPersisted(30);
		assertEquals("DEGRADED", check.check().getState());
		queue.setDead(60);
		assertEquals("BAD", check.check().getState());
	}

	@Test
	public void thresholds() {
		// The bad threshold is 10 and the degraded threshold 20, both positive, so lower is worse.
		// 5 is BAD, 15 is DEGRADED, and 20, equal to the degraded threshold, is already GOOD.
		HealthCheck low = new HealthCheck("Low", 10, 20) {
			public Health check() { return null; }
		};
		assertEquals("BAD", low.checkThreshold(5, "").getState());
		assertEquals("DEGRADED", low.checkThreshold(15, "").getState());
		assertEquals("GOOD", low.checkThreshold(20, "").getState());
		// negative thresholds: higher values are worse
		low.badThreshold(-90).degradedThreshold(-80);
		// 95 is past 90, so BAD, and 85 is past 80, so DEGRADED. 80, equal to the degraded limit,
		// is GOOD.
		assertEquals("BAD", low.checkThreshold(95, "").getState());
		assertEquals("DEGRADED", low.checkThreshold(85, "").getState());
		assertEquals("GOOD", low.checkThreshold(80, "").getState());
	}

	@Test
	public void logCountersFromLogbackConfiguration() throws Exception {
		JoranConfigurator config = new JoranConfigurator();
		config.setContext((LoggerContext) LoggerFactory.getILoggerFactory());
		// Logback is configured from an inline XML string that attaches Log4jMonitor to the
		// test.counted logger at DEBUG.
		config.doConfigure(new ByteArrayInputStream(("<configuration>"
				+ "<appender name=\"monitor\" class=\"com.dorsatec.kernel.monitoring.Log4jMonitor\"/>"
				+ "<logger name=\"test.counted\" level=\"DEBUG\"><appender-ref ref=\"monitor\"/></logger>"
				+ "</configuration>").getBytes()));
		Logger log = LoggerFactory.getLogger("test.counted");
		// Trace is below DEBUG and is not counted. The info counter reaching 2 shows that debug is
		// counted together with info.
		log.trace("below the level");
		log.debug("debug");
		log.info("info");
		log.warn("warn");
		log.error("error 1");
		log.error("error 2");
		assertEquals(2, Log4jMonitor.info.getCurrent());
		assertEquals(1, Log4jMonitor.warn.getCurrent());
		assertEquals(2, Log4jMonitor.error.getCurrent());
	}

	@Test
	public void samplesRollUp() {
		SamplesSet set = new SamplesSet(SamplesSet.FUNCTION_TOTAL);
		// 240 values are added, one per minute point. minutes keeps the latest 120, and every 60
		// roll into one hour point, which gives 4.
		for (long i = 1; i <= 240; i++)
			set.getCurrent().add(i);
		assertEquals(120, set.get("minutes").getValues().size());
		List<Samples.Point> hours = set.get("hours").getValues();
		assertEquals(4, hours.size());
		// The first hour totals 1 to 60, so 60 × 61 / 2 = 1830, with min 1, max 60 and avg 30
		// (30.5 truncated).
		assertPoint(hours.get(0), 1830, 1, 60, 30L);
		// The week point sums the four hours: 1830 + 5430 + 9030 + 12630 = 28920. Its min and max
		// come from those hour values, and its avg is 28920 / 4 = 7230.
		assertPoint(set.get("weeks").getValues().get(0), 28920, 1830, 12630, 7230L);

		SamplesSet avg = new SamplesSet(SamplesSet.FUNCTION_AVG);
		for (long i = 1; i <= 60; i++)
			avg.getCurrent().add(i);
		// With FUNCTION_AVG, the hour point's value is the mean 30 and its avg field stays null.
		assertPoint(avg.get("hours").getValues().get(0), 30, 1, 60, null);

		// a point given as min, max and avg counts with its avg
		for (int i = 0; i < 4; i++)
			avg.get("hours").add(1L, 9L, 5L);
		assertPoint(avg.get("hours").getValues().get(1), 5, 1, 9, 5L);
		assertPoint(avg.get("weeks").getValues().get(0), 11, 5, 30, null);
	}

	/** Two threads adding at once: every 60 minute points make one hour point. */
	@Test
	public void samplesRollUpUnderConcurrentAdds() throws Exception {
		// The check is repeated over 20 rounds to give a race a chance to show. Two threads add
		// 3000 ones each, so 6000 minute points must make exactly 100 hour points of 60.
		for (int round = 0; round < 20; round++) {
			SamplesSet set = new SamplesSet(SamplesSet.FUNCTION_TOTAL);
			Runnable adds = () -> {
				for (int i = 0; i < 3000; i++)
					set.getCurrent().add(1);
			};
			Thread other = new Thread(adds);
			other.start();
			adds.run();
			other.join();
			List<Samples.Point> hours = set.get("hours").getValues();
			assertEquals(100, hours.size());
			for (Samples.Point p : hours)
				assertPoint(p, 60, 1, 1, 1L);
		}
	}

	private static void assertPoint(Samples.Point p, long value, long min, long max, Long avg) {
		assertEquals(p.toString(), List.of(value, min, max), List.of(p.getValue(), p.getMin(), p.getMax()));
		assertEquals(avg, p.getAvg());
	}

	@Test
	public void samplesSurviveSerialisationAndFillTheGap() {
		SamplesSet set = new SamplesSet(SamplesSet.FUNCTION_TOTAL);
		long now = System.currentTimeMillis();
		// 30 daily points, the newest ten and a half days old
		for (int day = 40; day > 10; day--) {
			Samples.Point p = new Samples.Point();
			// Adding 43,200,000 ms, half a day, to each day offset puts every point mid-day, away
			// from day boundaries.
			p.setTime(now - day * 86_400_000L + 43_200_000L);
			p.setValue(1L);
			set.get("months").add(p);
		}
		// A serialisation round trip, after which loading fills the months series up to the
		// current time.
		SamplesSet loaded = SerializeUtils.deserialize(SamplesSet.class, SerializeUtils.serialize(set));
		List<Samples.Point> days = loaded.get("months").getValues();
		// ten zero points up to now were added on loading
		assertEquals(40, days.size());
		assertEquals(Long.valueOf(1), days.get(29).getValue());
		// Index 29 is the last stored point, and index 39 is the newest zero point filled in on
		// loading.
		assertEquals(Long.valueOf(0), days.get(39).getValue());
		assertEquals(5, loaded.get("years").getValues().size());
	}
}
