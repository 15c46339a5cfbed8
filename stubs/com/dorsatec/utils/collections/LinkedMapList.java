/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.collections;

import java.util.LinkedHashMap;
import java.util.List;

/** A MapList whose keys keep the order in which they were first put. */
public class LinkedMapList<K, V> extends MapList<K, V> {

	public LinkedMapList() {
		super(new LinkedHashMap<K, List<V>>());
	}
}
