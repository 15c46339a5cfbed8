/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.apm;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

/** Dropwizard metrics for connection pools, and one-line summaries of timers and histograms. */
public class Metrics {

	private Metrics() {
	}

	/**
	 * Gives a HikariDataSource its own MetricRegistry, so Hikari records its pool timers and
	 * histograms (named after the pool) there. Other data sources are left alone.
	 */
	public static void monitor(DataSource ds) {
		if (ds instanceof HikariDataSource && ((HikariDataSource) ds).getMetricRegistry() == null)
			((HikariDataSource) ds).setMetricRegistry(new MetricRegistry());
	}

	/** E.g. "count=1520, rate=2.10/s 1m, 1.95/s 5m, 1.80/s 15m". */
	public static String formatRate(Timer timer) {
		return String.format("count=%d, rate=%.2f/s 1m, %.2f/s 5m, %.2f/s 15m", timer.getCount(),
				timer.getOneMinuteRate(), timer.getFiveMinuteRate(), timer.getFifteenMinuteRate());
	}

	/**
	 * Percentiles of the timer's durations, each divided by divisor (1000000 turns nanoseconds into
	 * milliseconds), e.g. "50%=0.1, 75%=0.2, 95%=1.4, 99%=3.0, max=12.5".
	 */
	public static String formatPercentile(Timer timer, long divisor) {
		Snapshot s = timer.getSnapshot();
		double d = divisor;
		return String.format("50%%=%.1f, 75%%=%.1f, 95%%=%.1f, 99%%=%.1f, max=%.1f", s.getMedian() / d,
				s.get75thPercentile() / d, s.get95thPercentile() / d, s.get99thPercentile() / d, s.getMax() / d);
	}

	/** E.g. "count=1520, min=1, mean=4.2, 50%=3.0, 95%=12.0, max=40". */
	public static String formatHistogram(Histogram histogram) {
		Snapshot s = histogram.getSnapshot();
		return String.format("count=%d, min=%d, mean=%.1f, 50%%=%.1f, 95%%=%.1f, max=%d", histogram.getCount(),
				s.getMin(), s.getMean(), s.getMedian(), s.get95thPercentile(), s.getMax());
	}
}
