/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.db.mssql;

import com.dorsatec.utils.Provider;
import com.dorsatec.utils.db.NoSQLMap;

import java.sql.Connection;
import java.sql.SQLException;

/** NoSQLMap writing with SQL Server's MERGE, under HOLDLOCK so concurrent writers of one key do not collide. */
public class MssqlNoSqlMap extends NoSQLMap {

	public MssqlNoSqlMap(Provider<Connection> provider, String prefix) {
		super(provider, prefix);
	}

	@Override
	protected void store(Connection con, String key, String text, byte[] data) throws SQLException {
		write(con, "MERGE INTO " + TABLE + " WITH (HOLDLOCK) AS t "
				+ "USING (VALUES (?, ?, ?, ?)) AS s (map_name, map_key, text_value, object_value) "
				+ "ON t.map_name = s.map_name AND t.map_key = s.map_key "
				+ "WHEN MATCHED THEN UPDATE SET text_value = s.text_value, object_value = s.object_value "
				+ "WHEN NOT MATCHED THEN INSERT (map_name, map_key, text_value, object_value) "
				+ "VALUES (s.map_name, s.map_key, s.text_value, s.object_value);",
				key, text, data);
	}
}
