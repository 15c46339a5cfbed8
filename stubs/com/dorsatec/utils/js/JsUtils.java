/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.js;

import org.json.JSONObject;

/** JavaScript/JSON text helpers. */
public class JsUtils {

	private JsUtils() {
	}

	/**
	 * The value's text as a quoted JSON string literal, with quotes, backslashes and control
	 * characters escaped (and "&lt;/" as "&lt;\/", so it is safe inside a script tag); null gives
	 * null.
	 */
	public static String toString(Object value) {
		return value == null ? "null" : JSONObject.quote(value.toString());
	}
}
