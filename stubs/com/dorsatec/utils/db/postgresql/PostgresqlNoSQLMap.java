/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.db.postgresql;

import com.dorsatec.utils.Provider;
import com.dorsatec.utils.db.NoSQLMap;

import java.sql.Connection;
import java.sql.SQLException;

/** NoSQLMap writing with PostgreSQL's INSERT ... ON CONFLICT (9.5 and later). */
public class PostgresqlNoSQLMap extends NoSQLMap {

	public PostgresqlNoSQLMap(Provider<Connection> provider, String prefix) {
		super(provider, prefix);
	}

	@Override
	protected void store(Connection con, String key, String text, byte[] data) throws SQLException {
		write(con, "INSERT INTO " + TABLE + " (map_name, map_key, text_value, object_value) VALUES (?, ?, ?, ?) "
				+ "ON CONFLICT (map_name, map_key) DO UPDATE SET text_value = EXCLUDED.text_value, object_value = EXCLUDED.object_value",
				key, text, data);
	}
}
