/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.collections;

import java.util.List;
import java.util.TreeMap;

/** A MapList whose keys are kept in their natural order. */
public class SortedMapList<K, V> extends MapList<K, V> {

	public SortedMapList() {
		super(new TreeMap<K, List<V>>());
	}
}
