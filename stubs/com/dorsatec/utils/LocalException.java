/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils;

/** An error whose message is meant for the end user. */
public class LocalException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public LocalException(String userMessage) {
		super(userMessage);
	}

	/** The text to show the user. */
	public String getUserMessage() {
		return getMessage();
	}
}
