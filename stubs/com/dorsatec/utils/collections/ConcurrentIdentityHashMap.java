/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.collections;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe map that compares keys by identity (==) instead of equals. Iteration is weakly
 * consistent, as with ConcurrentHashMap, so entries may be removed while iterating. Null values
 * are not allowed.
 */
public class ConcurrentIdentityHashMap<K, V> extends AbstractMap<K, V> {

	private final ConcurrentHashMap<Key<K>, V> map = new ConcurrentHashMap<Key<K>, V>();

	@Override
	public V get(Object key) {
		return map.get(new Key<Object>(key));
	}

	@Override
	public V put(K key, V value) {
		return map.put(new Key<K>(key), value);
	}

	@Override
	public V remove(Object key) {
		return map.remove(new Key<Object>(key));
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(new Key<Object>(key));
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {
			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				final Iterator<Map.Entry<Key<K>, V>> it = map.entrySet().iterator();
				return new Iterator<Map.Entry<K, V>>() {
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public Map.Entry<K, V> next() {
						final Map.Entry<Key<K>, V> e = it.next();
						return new SimpleEntry<K, V>(e.getKey().key, e.getValue()) {
							@Override
							public V setValue(V value) {
								super.setValue(value);
								return map.put(e.getKey(), value);
							}
						};
					}

					@Override
					public void remove() {
						it.remove();
					}
				};
			}

			@Override
			public int size() {
				return map.size();
			}
		};
	}

	/** Wraps a key so that hashing and equality use its identity. */
	private static final class Key<K> {
		private final K key;

		private Key(K key) {
			this.key = key;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(key);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Key && ((Key<?>) o).key == key;
		}
	}
}
