/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.collections;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A multimap holding a list of values per key. Not a java.util.Map: put appends and get returns
 * the whole list. Methods lock on the MapList itself, and the value lists are copy-on-write, so a
 * list returned by get can be iterated while other threads add or remove values.
 */
public abstract class MapList<K, V> {

	private final Map<K, List<V>> map;

	/** @param map the empty backing map; its key order is the order of keySet */
	protected MapList(Map<K, List<V>> map) {
		this.map = map;
	}

	/** The values stored under key, in the order they were put, or null when there are none. */
	public synchronized List<V> get(K key) {
		return map.get(key);
	}

	/** Appends value to the key's list. */
	public synchronized void put(K key, V value) {
		List<V> list = map.get(key);
		if (list == null) {
			list = new CopyOnWriteArrayList<V>();
			map.put(key, list);
		}
		list.add(value);
	}

	/** Removes one occurrence of value from the key's list, and the key once its list is empty. */
	public synchronized void remove(K key, V value) {
		List<V> list = map.get(key);
		if (list != null && list.remove(value) && list.isEmpty())
			map.remove(key);
	}

	/** A copy of the keys, in the backing map's order. */
	public synchronized Set<K> keySet() {
		return new LinkedHashSet<K>(map.keySet());
	}

	public synchronized void clear() {
		map.clear();
	}
}
