/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.db.mysql;

import com.dorsatec.utils.Provider;
import com.dorsatec.utils.db.NoSQLMap;

import java.sql.Connection;
import java.sql.SQLException;

/** NoSQLMap writing with MySQL's (and MariaDB's) INSERT ... ON DUPLICATE KEY UPDATE. */
public class MysqlNoSQLMap extends NoSQLMap {

	public MysqlNoSQLMap(Provider<Connection> provider, String prefix) {
		super(provider, prefix);
	}

	@Override
	protected void store(Connection con, String key, String text, byte[] data) throws SQLException {
		write(con, "INSERT INTO " + TABLE + " (map_name, map_key, text_value, object_value) VALUES (?, ?, ?, ?) "
				+ "ON DUPLICATE KEY UPDATE text_value = VALUES(text_value), object_value = VALUES(object_value)",
				key, text, data);
	}
}
