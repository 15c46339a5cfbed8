/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils;

/** Enum helpers. */
public class EnumUtils {

	private EnumUtils() {
	}

	/** The constant of the enum class with that name (Enum.valueOf for a raw class). */
	public static Object valueOf(Class type, String name) {
		return Enum.valueOf(type, name);
	}
}
