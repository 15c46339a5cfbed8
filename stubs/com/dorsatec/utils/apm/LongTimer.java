/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.apm;

/** Durations in milliseconds over a rolling window of the last n minutes: count and average. */
public class LongTimer {

	private final LongMeter count;
	private final LongMeter sum;

	/** @param minutes window length in minutes */
	public LongTimer(int minutes) {
		count = new LongMeter(minutes);
		sum = new LongMeter(minutes);
	}

	/** Records one duration in milliseconds. */
	public synchronized void add(long millis) {
		count.increment();
		sum.add(millis);
	}

	/** E.g. "count=120/15min, avg=35ms". */
	@Override
	public synchronized String toString() {
		long n = count.getCurrent();
		return String.format("count=%d/%dmin, avg=%dms", n, count.getMinutes(), n == 0 ? 0 : sum.getCurrent() / n);
	}
}
