/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils;

import org.slf4j.LoggerFactory;

/** Central reporting of errors from background work (jobs, messages). */
public class ExceptionHandler {

	private ExceptionHandler() {
	}

	/**
	 * Logs the error at ERROR level to the logger of source, with context naming the failed work.
	 * Never throws.
	 */
	public static void handle(Throwable e, String context, Class source) {
		try {
			LoggerFactory.getLogger(source == null ? ExceptionHandler.class : source).error("Error in " + context, e);
		} catch (Throwable ignoredOnPurpose) {
			// reporting must never disturb the caller
		}
	}
}
