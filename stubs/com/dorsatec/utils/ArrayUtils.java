/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils;

import java.lang.reflect.Array;

/** Array helpers. */
public class ArrayUtils {

	private ArrayUtils() {
	}

	/** A new array of component type {@code type} holding the elements of {@code array} followed by {@code element}. */
	public static <T> T[] add(Class<T> type, T[] array, T element) {
		T[] result = (T[]) Array.newInstance(type, array.length + 1);
		System.arraycopy(array, 0, result, 0, array.length);
		result[array.length] = element;
		return result;
	}
}
