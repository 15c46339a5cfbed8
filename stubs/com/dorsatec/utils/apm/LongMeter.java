/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.apm;

/**
 * Counts events per minute over a rolling window of the last n minutes: the current minute and the
 * n-1 before it. Thread-safe.
 */
public class LongMeter {

	private static final long MINUTE = 60 * 1000L;

	/** One count per minute, indexed by minute number modulo the window length. */
	private final long[] slots;
	private final long created = System.currentTimeMillis();
	/** The minute number of the newest slot. */
	private long minute = created / MINUTE;
	private long total;

	/** @param minutes window length in minutes */
	public LongMeter(int minutes) {
		slots = new long[minutes];
	}

	/** Counts one event. */
	public void increment() {
		add(1);
	}

	/** Adds amount to the current minute. */
	synchronized void add(long amount) {
		roll();
		slots[(int) (minute % slots.length)] += amount;
		total += amount;
	}

	/** The number of events in the window. */
	public synchronized long getCurrent() {
		roll();
		long sum = 0;
		for (long slot : slots)
			sum += slot;
		return sum;
	}

	/** Events per hour over the window, or over the meter's age (at least a minute) while shorter. */
	public double getRatePerHour() {
		double minutes = (System.currentTimeMillis() - created) / (double) MINUTE;
		return getCurrent() * 60 / Math.max(1, Math.min(slots.length, minutes));
	}

	/** Whole minutes since the meter was created. */
	public long getAgeInMinutes() {
		return (System.currentTimeMillis() - created) / MINUTE;
	}

	/** The window length in minutes. */
	int getMinutes() {
		return slots.length;
	}

	/** Clears the slots of the minutes that passed since the last event. */
	private void roll() {
		long now = System.currentTimeMillis() / MINUTE;
		for (long m = minute + 1; m <= now && m <= minute + slots.length; m++)
			slots[(int) (m % slots.length)] = 0;
		if (now > minute)
			minute = now;
	}

	/** E.g. "current=12/30min, rate=24.0/h, total=156, age=45min". */
	@Override
	public String toString() {
		long total;
		synchronized (this) {
			total = this.total;
		}
		return String.format("current=%d/%dmin, rate=%.1f/h, total=%d, age=%dmin", getCurrent(), slots.length,
				getRatePerHour(), total, getAgeInMinutes());
	}
}
