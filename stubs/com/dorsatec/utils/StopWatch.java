/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils;

/** Measures elapsed time from its construction. */
public class StopWatch {

	private final long start = System.nanoTime();

	/** Milliseconds since construction. */
	public long getTime() {
		return (System.nanoTime() - start) / 1_000_000;
	}

	/** The elapsed time as readable text, e.g. "1.5 s". */
	@Override
	public String toString() {
		return DateUtils.formatMillis(getTime());
	}
}
