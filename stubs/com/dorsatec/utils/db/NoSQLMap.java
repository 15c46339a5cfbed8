/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.db;

import com.dorsatec.utils.Provider;
import com.dorsatec.utils.SQLUtils;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SerializationUtils;

/**
 * A Map kept in the table nosql_map, which it creates when missing. Every map shares the table;
 * its rows are the ones whose map_name is the prefix. Keys are Strings. A String value is stored
 * as text (text_value), any other value Java-serialized (object_value), so it must be
 * Serializable; null is stored as a present key with no value.
 * <p>
 * Each operation takes a connection from the provider. On first use the map asks the provider
 * twice: a provider that hands out the same connection again owns a shared connection, which
 * the map then never closes; otherwise the map closes each connection after use (closing a
 * {@link ShieldConnection} leaves the connection under it open).
 * <p>
 * This class writes with UPDATE, then INSERT when no row was updated; the subclasses for
 * PostgreSQL, MySQL and SQL Server use their single-statement upsert instead.
 */
public class NoSQLMap extends AbstractMap<String, Object> {

	protected static final String TABLE = "nosql_map";

	private final Provider<Connection> provider;
	private final String prefix;
	private volatile Boolean shared;
	private volatile boolean ready;

	public NoSQLMap(Provider<Connection> provider, String prefix) {
		this.provider = provider;
		this.prefix = prefix;
	}

	/** Work done with a connection. */
	private interface Work<T> {
		T run(Connection con) throws SQLException;
	}

	/** Runs the work on a connection from the provider, creating the table first if needed. */
	private <T> T withConnection(Work<T> work) {
		Connection con = provider.get();
		if (shared == null) {
			Connection again = provider.get();
			shared = again == con;
			if (!shared) {
				SQLUtils.closeQuietly(again);
			}
		}
		try {
			if (!ready) {
				createTable(con);
				ready = true;
			}
			return work.run(con);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			if (!shared) {
				SQLUtils.closeQuietly(con);
			}
		}
	}

	private void createTable(Connection con) {
		DB db = DB.get(con);
		if (db.tableExists(TABLE)) {
			return;
		}
		TableBuilder builder = db.createTable(TABLE)
				.varchar("map_name", 100).required().add()
				.varchar("map_key", 255).required().add()
				.text("text_value").add()
				.blob("object_value").add()
				.primaryKey("map_name", "map_key");
		try {
			builder.create();
		} catch (RuntimeException e) {
			// another map may have created it meanwhile
			if (!db.tableExists(TABLE)) {
				throw e;
			}
		}
	}

	@Override
	public Object get(Object key) {
		if (!(key instanceof String)) {
			return null;
		}
		return withConnection(con -> read(con, (String) key)).value;
	}

	@Override
	public boolean containsKey(Object key) {
		if (!(key instanceof String)) {
			return false;
		}
		return withConnection(con -> read(con, (String) key)).found;
	}

	/** Stores the value and returns the one it replaced, or null. */
	@Override
	public Object put(String key, Object value) {
		String text = value instanceof String ? (String) value : null;
		byte[] data = value == null || text != null ? null : SerializationUtils.serialize((Serializable) value);
		return withConnection(con -> {
			Object old = read(con, key).value;
			store(con, key, text, data);
			return old;
		});
	}

	@Override
	public Object remove(Object key) {
		if (!(key instanceof String)) {
			return null;
		}
		return withConnection(con -> {
			Object old = read(con, (String) key).value;
			delete(con, (String) key);
			return old;
		});
	}

	@Override
	public int size() {
		return withConnection(con -> {
			try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM " + TABLE + " WHERE map_name = ?")) {
				ps.setString(1, prefix);
				try (ResultSet rs = ps.executeQuery()) {
					rs.next();
					return rs.getInt(1);
				}
			}
		});
	}

	@Override
	public void clear() {
		withConnection(con -> {
			try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + TABLE + " WHERE map_name = ?")) {
				ps.setString(1, prefix);
				return ps.executeUpdate();
			}
		});
	}

	/**
	 * The entries as read now, ordered by key. Removing through the iterator and setValue write
	 * to the table.
	 */
	@Override
	public Set<Map.Entry<String, Object>> entrySet() {
		return new AbstractSet<Map.Entry<String, Object>>() {
			@Override
			public Iterator<Map.Entry<String, Object>> iterator() {
				List<Map.Entry<String, Object>> entries = withConnection(con -> {
					List<Map.Entry<String, Object>> list = new ArrayList<>();
					try (PreparedStatement ps = con.prepareStatement("SELECT map_key, text_value, object_value FROM " + TABLE
							+ " WHERE map_name = ? ORDER BY map_key")) {
						ps.setString(1, prefix);
						try (ResultSet rs = ps.executeQuery()) {
							while (rs.next()) {
								list.add(new Entry(rs.getString(1), decode(rs.getString(2), rs.getBytes(3))));
							}
						}
					}
					return list;
				});
				Iterator<Map.Entry<String, Object>> it = entries.iterator();
				return new Iterator<Map.Entry<String, Object>>() {
					private Map.Entry<String, Object> last;

					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public Map.Entry<String, Object> next() {
						last = it.next();
						return last;
					}

					@Override
					public void remove() {
						if (last == null) {
							throw new IllegalStateException();
						}
						withConnection(con -> delete(con, last.getKey()));
						last = null;
					}
				};
			}

			@Override
			public int size() {
				return NoSQLMap.this.size();
			}
		};
	}

	/** An entry whose setValue also stores the value. */
	private class Entry extends SimpleEntry<String, Object> {

		private static final long serialVersionUID = 1L;

		Entry(String key, Object value) {
			super(key, value);
		}

		@Override
		public Object setValue(Object value) {
			put(getKey(), value);
			return super.setValue(value);
		}
	}

	/** A read row: whether the key is there, and its value. */
	private static class Found {
		final boolean found;
		final Object value;

		Found(boolean found, Object value) {
			this.found = found;
			this.value = value;
		}
	}

	private Found read(Connection con, String key) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement("SELECT text_value, object_value FROM " + TABLE + " WHERE map_name = ? AND map_key = ?")) {
			ps.setString(1, prefix);
			ps.setString(2, key);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? new Found(true, decode(rs.getString(1), rs.getBytes(2))) : new Found(false, null);
			}
		}
	}

	private static Object decode(String text, byte[] data) {
		return data != null ? SerializationUtils.deserialize(data) : text;
	}

	private int delete(Connection con, String key) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + TABLE + " WHERE map_name = ? AND map_key = ?")) {
			ps.setString(1, prefix);
			ps.setString(2, key);
			return ps.executeUpdate();
		}
	}

	/**
	 * Writes one entry (text or data is null). This generic form updates the row, and inserts it
	 * when there was none.
	 */
	protected void store(Connection con, String key, String text, byte[] data) throws SQLException {
		int updated;
		try (PreparedStatement ps = con.prepareStatement("UPDATE " + TABLE + " SET text_value = ?, object_value = ? WHERE map_name = ? AND map_key = ?")) {
			ps.setString(1, text);
			ps.setBytes(2, data);
			ps.setString(3, prefix);
			ps.setString(4, key);
			updated = ps.executeUpdate();
		}
		if (updated == 0) {
			write(con, "INSERT INTO " + TABLE + " (map_name, map_key, text_value, object_value) VALUES (?, ?, ?, ?)", key, text, data);
		}
	}

	/** Runs a statement whose four parameters are map_name, map_key, text_value and object_value. */
	protected int write(Connection con, String sql, String key, String text, byte[] data) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, prefix);
			ps.setString(2, key);
			ps.setString(3, text);
			ps.setBytes(4, data);
			return ps.executeUpdate();
		}
	}
}
