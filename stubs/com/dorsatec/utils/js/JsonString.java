/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.js;

/** Text that already is JSON, written out unchanged by the marshaller. */
public class JsonString {

	private final String data;

	public JsonString(String data) {
		this.data = data;
	}

	/** The JSON text. */
	public String getData() {
		return data;
	}
}
