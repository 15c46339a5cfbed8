/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils;

/** A callback that may fail. */
public interface Handler<T> {

	void handle(T value) throws Exception;
}
