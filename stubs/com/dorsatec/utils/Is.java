/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils;

/** Short tests. */
public class Is {

	private Is() {
	}

	/** True for null or "". */
	public static boolean empty(String text) {
		return text == null || text.isEmpty();
	}
}
