/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.journal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBIterator;

/**
 * A journal in a LevelDB database that several journals share. Each entry is stored under the key
 * &lt;name&gt; NUL &lt;id as 8 big-endian bytes&gt;, so a journal's entries sort together in id
 * order. Ids are Longs, counting on from the highest one still stored.
 */
public class LevelDBJournal implements Journal {

	private final DB db;
	/** The name in UTF-8 and a NUL byte. */
	private final byte[] prefix;
	private final AtomicLong sequence = new AtomicLong();

	public LevelDBJournal(String name, DB db) {
		this.db = db;
		byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
		prefix = Arrays.copyOf(bytes, bytes.length + 1);
		forEach((id, data) -> sequence.set(id));
	}

	@Override
	public Object add(byte[] data) {
		long id = sequence.incrementAndGet();
		db.put(key(id), data);
		return id;
	}

	@Override
	public void mark(Object id) {
		if (id != null)
			db.delete(key((Long) id));
	}

	@Override
	public void recover(Recovery callback) {
		forEach(callback::recover);
	}

	private byte[] key(long id) {
		return ByteBuffer.allocate(prefix.length + 8).put(prefix).putLong(id).array();
	}

	/** Calls back for every entry of this journal, in id order. */
	private void forEach(Entry callback) {
		try (DBIterator it = db.iterator()) {
			for (it.seek(prefix); it.hasNext();) {
				Map.Entry<byte[], byte[]> entry = it.next();
				byte[] key = entry.getKey();
				if (key.length < prefix.length || !Arrays.equals(prefix, Arrays.copyOf(key, prefix.length)))
					break;
				callback.accept(ByteBuffer.wrap(key, prefix.length, 8).getLong(), entry.getValue());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private interface Entry {
		void accept(long id, byte[] data);
	}
}
