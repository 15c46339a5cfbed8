/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.db;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.Options;
import org.iq80.leveldb.impl.Iq80DBFactory;

/** LevelDB helpers on the pure-Java org.iq80.leveldb implementation. */
public class LevelDB {

	/** Opens the database in the folder, creating it if missing. */
	public static DB create(String path) {
		try {
			return Iq80DBFactory.factory.open(new File(path), new Options().createIfMissing(true));
		} catch (IOException e) {
			throw new UncheckedIOException("Failed to open LevelDB at " + path, e);
		}
	}

	/**
	 * Every entry of a database in key order. Each iterator() walks from the first key and closes
	 * its database iterator once it is exhausted.
	 */
	public static class Iterable implements java.lang.Iterable<Map.Entry<byte[], byte[]>> {

		private final DB db;

		public Iterable(DB db) {
			this.db = db;
		}

		@Override
		public Iterator<Map.Entry<byte[], byte[]>> iterator() {
			DBIterator it = db.iterator();
			it.seekToFirst();
			return new Iterator<Map.Entry<byte[], byte[]>>() {
				private boolean open = true;

				@Override
				public boolean hasNext() {
					if (open && !it.hasNext()) {
						open = false;
						try {
							it.close();
						} catch (IOException e) {
							throw new UncheckedIOException(e);
						}
					}
					return open;
				}

				@Override
				public Map.Entry<byte[], byte[]> next() {
					if (!hasNext()) {
						throw new NoSuchElementException();
					}
					return it.next();
				}
			};
		}
	}
}
