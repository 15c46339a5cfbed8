/*
 * Exercises the kernel scheduler through a Jobs service whose scheduled methods append their own
 * names to a shared list, so each test counts entries to see which jobs fired and how often. The
 * start helper launches the kernel without the db role and with a zero schedule delay, plus any
 * extra properties. Before each test the list is emptied, and after each the kit is stopped. The
 * tests cover annotated methods and rescheduling on property change, pattern validation and job
 * types, the time-unit setting, and running only on the replication master.
 */
package com.dorsatec.kernel.schedule;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.di.PropertyMappingService;
import com.dorsatec.kernel.messaging.Kit;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.Utils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Methods marked @Schedule, the Scheduler API, rescheduling when a property changes, master only. */
public class ScheduleTest {

	/**
	 * Appended to by scheduler threads while the test thread counts, so a copy-on-write list lets
	 * reads run alongside writes. It is static because the kernel, not the test, creates the Jobs
	 * instance.
	 */
	static final List<String> runs = new CopyOnWriteArrayList<>();

	@Service @AutoStart
	public static class Jobs {
		@Schedule("1") public void seconds() { runs.add("seconds"); }
		@Schedule("1 second") public void duration() { runs.add("duration"); }
		/**
		 * No jobs.interval is set at start, yet scheduledMethods expects this method to run at
		 * least twice, so the value after ? is what schedules it.
		 */
		@Schedule("${jobs.interval?1}") public void property() { runs.add("property"); }
		/**
		 * jobs.off is unset at start, so this method stays unscheduled until the test sets the
		 * property.
		 */
		@Schedule("${jobs.off}") public void off() { runs.add("off"); }
	}

	@Before
	public void clear() {
		runs.clear();
	}

	@After
	public void stop() {
		Kit.stop();
	}

	private void start(String... props) {
		// Defaults are set first and the caller's name, value pairs after.
		Kit.props("startup.roles", "-db", "schedule.delay", "0");
		Kit.props(props);
		Kernel.instance().start("com.dorsatec.kernel.schedule,com.dorsatec.kernel.ClusterService", Jobs.class);
	}

	/**
	 * Counts entries equal to the job name over the whole list, e.g. ["seconds", "duration",
	 * "seconds"] gives 2 for "seconds".
	 */
	private static int count(String job) {
		return Collections.frequency(runs, job);
	}

	@Test
	public void scheduledMethods() {
		start();
		// At least two runs each shows that the jobs repeat rather than fire once.
		assertTrue(Kit.waitFor(() -> count("seconds") >= 2 && count("duration") >= 2 && count("property") >= 2));

		// The 300 ms sleep lets a run already under way finish before the count is taken. The
		// count must then stay the same for 1.5 s, which is longer than the one-second interval.
		Kernel.get(PropertyMappingService.class).propertyChanged("jobs.interval", "0"); // 0: not scheduled
		Utils.sleep(300);
		int property = count("property");
		Utils.sleep(1500);
		assertEquals(property, count("property"));

		// a property that resolves to nothing leaves its method unscheduled, as at the start
		Kernel.get(PropertyMappingService.class).propertyChanged("jobs.off", "");
		// The empty value is set first and must neither fail nor schedule anything. Only the "1"
		// that follows makes the method run.
		Kernel.get(PropertyMappingService.class).propertyChanged("jobs.off", "1");
		assertTrue(Kit.waitFor(() -> count("off") >= 1));

		// once its service is destroyed, a change neither fails nor schedules it again
		Kernel.destroy(Kernel.get(Jobs.class));
		// Reviving the interval after the destroy must not throw.
		Kernel.get(PropertyMappingService.class).propertyChanged("jobs.interval", "1");
		runs.clear();
		Utils.sleep(1500);
		// The list is cleared after the change, so an empty list after 1.5 s shows that no Jobs
		// method at all runs any more.
		assertEquals(asList(), runs);
	}

	@Test
	public void cronAndIntervalPatterns() {
		start();
		Scheduler scheduler = Kernel.get(Scheduler.class);
		// A bare number, a five-field cron expression and a count with a unit are all accepted. A
		// free word is rejected.
		assertTrue(scheduler.validateInterval("5"));
		assertTrue(scheduler.validateInterval("*/5 * * * *"));
		assertTrue(scheduler.validateInterval("3 minutes"));
		assertFalse(scheduler.validateInterval("soon"));
		// An interval of "0" yields the shared NULL job, checked by identity.
		assertSame(ScheduledJob.NULL, scheduler.schedule(() -> { }, "0"));
		assertTrue(scheduler.schedule(() -> { }, "*/5 * * * *") instanceof SchedulerImpl.CronScheduledJob);
		assertTrue(scheduler.schedule(() -> { }, "5") instanceof SchedulerImpl.ScheduledJobImpl);
		// Unlike validateInterval, which returns false, schedule throws on a pattern it cannot
		// read.
		try {
			scheduler.schedule(() -> { }, "soon");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void durationsCountInTheSchedulersUnit() {
		// A scheduler.time.unit of "1" selects milliseconds, as the next assertion checks.
		start("scheduler.time.unit", "1");
		Scheduler scheduler = Kernel.get(Scheduler.class);
		assertEquals(TimeUnit.MILLISECONDS, scheduler.getTimeUnit());
		scheduler.schedule(() -> runs.add("ms"), "1 second", 0);
		assertTrue(Kit.waitFor(() -> count("ms") >= 1));
		Utils.sleep(300);
		// With a millisecond unit, "1 second" must still mean about a thousand units. Read as 1
		// ms, it would give hundreds of runs in 300 ms, not at most 2.
		assertTrue(count("ms") <= 2);
	}

	@Test
	public void onlyTheMasterRuns() {
		start("replication.master", "false");
		Utils.sleep(1500);
		// Nothing runs in 1.5 s while this node is not the master.
		assertEquals(asList(), runs);
		// Switching the system property while the kernel runs is enough for the jobs to start, so
		// the master check is made again at run time.
		System.setProperty("replication.master", "true");
		assertTrue(Kit.waitFor(() -> count("seconds") >= 1));
	}
}
