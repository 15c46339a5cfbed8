/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils;

/** Supplies a value on demand. */
public interface Provider<T> {

	/** Returns null. */
	Provider NULL = () -> null;

	T get();
}
