/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils;

/** JVM statistics. */
public class Vmstat {

	private Vmstat() {
	}

	/** Heap in use as a percentage (0-100) of the maximum heap. */
	public static int getHeap() {
		Runtime runtime = Runtime.getRuntime();
		return (int) ((runtime.totalMemory() - runtime.freeMemory()) * 100 / runtime.maxMemory());
	}
}
