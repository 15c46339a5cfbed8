/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.apm;

/** Counts events over a rolling time window. */
public interface Counter {

	/** Counts one event. */
	void increment();

	/** The number of events in the window. */
	int getCurrent();

	/** Events per minute over the window (or over the counter's age while that is shorter). */
	Double getRatePerMinute();
}
