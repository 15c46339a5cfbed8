/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.apm;

/** A Counter over a rolling window of whole minutes, kept in a LongMeter. */
public class RollingCounter implements Counter {

	private final LongMeter meter;

	private RollingCounter(int minutes) {
		meter = new LongMeter(minutes);
	}

	/** A counter over the last n minutes. */
	public static RollingCounter inMinutes(int minutes) {
		return new RollingCounter(minutes);
	}

	@Override
	public void increment() {
		meter.increment();
	}

	@Override
	public int getCurrent() {
		return (int) meter.getCurrent();
	}

	@Override
	public Double getRatePerMinute() {
		return meter.getRatePerHour() / 60;
	}

	@Override
	public String toString() {
		return String.format("current=%d/%dmin, rate=%.1f/min", getCurrent(), meter.getMinutes(), getRatePerMinute());
	}
}
