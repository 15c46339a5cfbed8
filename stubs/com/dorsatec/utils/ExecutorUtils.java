/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A shared background executor: a cached pool of daemon threads ("executor-N"), so long-running
 * tasks each get their own thread, plus one daemon thread ("executor-delay") that hands delayed
 * tasks to the pool when they are due.
 */
public class ExecutorUtils {

	private static final Logger log = LoggerFactory.getLogger(ExecutorUtils.class);

	private static final ExecutorService pool = Executors.newCachedThreadPool(daemon("executor-"));
	private static final ScheduledExecutorService delayed = Executors.newSingleThreadScheduledExecutor(daemon("executor-delay"));

	private ExecutorUtils() {
	}

	/** Runs the task in the background. A failure is logged. */
	public static void execute(Runnable runnable) {
		pool.execute(() -> {
			try {
				runnable.run();
			} catch (Throwable e) {
				log.error("Background task failed: " + runnable, e);
			}
		});
	}

	/** Runs the task in the background once, after the given number of seconds. */
	public static void executeDelayed(Runnable runnable, int seconds) {
		delayed.schedule(() -> execute(runnable), seconds, TimeUnit.SECONDS);
	}

	/**
	 * Runs the callable on the pool and waits at most timeout milliseconds for its result. A
	 * failure of the callable is rethrown (checked ones wrapped in a RuntimeException); on timeout
	 * the task is cancelled (interrupted) and a RuntimeException caused by a TimeoutException is
	 * thrown.
	 */
	public static <T> T execute(Callable<T> callable, int timeout) {
		Future<T> future = pool.submit(callable);
		try {
			return future.get(timeout, TimeUnit.MILLISECONDS);
		} catch (ExecutionException e) {
			throw Utils.wrapIfNecessary(e.getCause());
		} catch (TimeoutException e) {
			future.cancel(true);
			throw new RuntimeException(callable + " did not complete within " + DateUtils.formatMillis(timeout), e);
		} catch (InterruptedException e) {
			future.cancel(true);
			Thread.currentThread().interrupt();
			throw new RuntimeException("Interrupted while waiting for " + callable, e);
		}
	}

	private static ThreadFactory daemon(String name) {
		AtomicInteger count = new AtomicInteger();
		return runnable -> {
			Thread thread = new Thread(runnable, name.endsWith("-") ? name + count.incrementAndGet() : name);
			thread.setDaemon(true);
			return thread;
		};
	}
}
