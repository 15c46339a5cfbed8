/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.db;

import com.dorsatec.utils.SQLUtils;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

/** Schema helpers over one JDBC connection. */
public class DB {

	private final Connection con;
	/** Set when this DB took its connection from a data source, and so closes it. */
	private final DataSource ds;

	private DB(Connection con, DataSource ds) {
		this.con = con;
		this.ds = ds;
	}

	/** Works on the caller's connection, which close() leaves open. */
	public static DB get(Connection con) {
		return new DB(con, null);
	}

	/** Takes a connection from the data source until close(). */
	public static DB get(DataSource ds) {
		try {
			return new DB(ds.getConnection(), ds);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/** Whether the table is in the connection's current catalog and schema, in any letter case. */
	public boolean tableExists(String table) {
		try {
			for (String name : Arrays.asList(table, table.toUpperCase(Locale.ROOT), table.toLowerCase(Locale.ROOT))) {
				try (ResultSet rs = con.getMetaData().getTables(con.getCatalog(), schema(), name, new String[] {"TABLE"})) {
					while (rs.next()) {
						if (name.equals(rs.getString("TABLE_NAME"))) {
							return true;
						}
					}
				}
			}
			return false;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	private String schema() {
		try {
			return con.getSchema();
		} catch (SQLException | AbstractMethodError e) {
			return null;
		}
	}

	public TableBuilder createTable(String table) {
		return new TableBuilder(con, table);
	}

	/**
	 * The key generators of the database: sequences on PostgreSQL; sequences and identity columns
	 * on SQL Server and HSQLDB; on MySQL and MariaDB the server-wide auto-increment setting, which
	 * stands for every AUTO_INCREMENT column.
	 */
	public List<Sequence> getSequences() {
		try {
			if (SQLUtils.isPostgreSQL(con)) {
				return postgresqlSequences();
			} else if (SQLUtils.isMySql(con)) {
				return mysqlSequences();
			} else if (SQLUtils.isMsSql(con)) {
				return mssqlSequences();
			} else if (SQLUtils.isHSQLDB(con)) {
				return hsqldbSequences();
			}
			throw new UnsupportedOperationException("Sequences are not supported on " + con.getMetaData().getDatabaseProductName());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The sequences in the schemas of the search path, identity columns' included; each is
	 * restarted at its next suitable value (ALTER SEQUENCE ... INCREMENT BY ... RESTART WITH ...).
	 */
	private List<Sequence> postgresqlSequences() {
		List<Sequence> list = new ArrayList<>();
		// pg_sequences (PostgreSQL 10 and later) also lists the sequences behind identity columns
		for (Map row : SQLUtils.query(con, "SELECT schemaname, sequencename, increment_by FROM pg_sequences "
				+ "WHERE schemaname = ANY (current_schemas(false))", "normalizeColumnNames")) {
			String name = quote(row.get("schemaname"), '"', '"') + "." + quote(row.get("sequencename"), '"', '"');
			list.add(new Sequence(name, ((Number) row.get("increment_by")).intValue(), (increment, offset) -> {
				Map state = SQLUtils.query(con, "SELECT last_value, is_called FROM " + name, "normalizeColumnNames").get(0);
				long last = ((Number) state.get("last_value")).longValue();
				long next = Sequence.next(Boolean.TRUE.equals(state.get("is_called")) ? last + 1 : last, increment, offset);
				update("ALTER SEQUENCE " + name + " INCREMENT BY " + increment + " RESTART WITH " + next);
			}));
		}
		return list;
	}

	/**
	 * auto_increment_increment and auto_increment_offset are server variables, not per table: they
	 * are set globally (which needs the SUPER or SYSTEM_VARIABLES_ADMIN privilege) and for this
	 * session. Other open sessions keep their values, so when the data source is a Hikari pool
	 * its connections are replaced as they come back. The setting is lost when the server
	 * restarts unless it is also in the server's configuration.
	 */
	private List<Sequence> mysqlSequences() {
		int current = SQLUtils.firstResult(Number.class, con, "SELECT @@GLOBAL.auto_increment_increment").intValue();
		return new ArrayList<>(Arrays.asList(new Sequence("auto_increment", current, (increment, offset) -> {
			update("SET GLOBAL auto_increment_increment = " + increment + ", GLOBAL auto_increment_offset = " + offset);
			update("SET SESSION auto_increment_increment = " + increment + ", SESSION auto_increment_offset = " + offset);
			if (ds instanceof HikariDataSource) {
				HikariPoolMXBean pool = ((HikariDataSource) ds).getHikariPoolMXBean();
				if (pool != null) {
					pool.softEvictConnections();
				}
			}
		})));
	}

	/**
	 * Sequences are restarted like on PostgreSQL. SQL Server cannot change the increment of an
	 * existing identity column, so identity columns are listed with their increment but changing
	 * one fails.
	 */
	private List<Sequence> mssqlSequences() {
		List<Sequence> list = new ArrayList<>();
		for (Map row : SQLUtils.query(con, "SELECT SCHEMA_NAME(schema_id) AS schema_name, name, CAST(increment AS BIGINT) AS increment, "
				+ "CAST(current_value AS BIGINT) AS current_value FROM sys.sequences", "normalizeColumnNames")) {
			String name = quote(row.get("schema_name"), '[', ']') + "." + quote(row.get("name"), '[', ']');
			long current = ((Number) row.get("current_value")).longValue();
			list.add(new Sequence(name, ((Number) row.get("increment")).intValue(), (increment, offset) ->
				update("ALTER SEQUENCE " + name + " RESTART WITH " + Sequence.next(current + 1, increment, offset) + " INCREMENT BY " + increment)));
		}
		for (Map row : SQLUtils.query(con, "SELECT SCHEMA_NAME(t.schema_id) AS schema_name, t.name AS table_name, c.name AS column_name, "
				+ "CAST(c.increment_value AS BIGINT) AS increment FROM sys.identity_columns c JOIN sys.tables t ON t.object_id = c.object_id", "normalizeColumnNames")) {
			String name = row.get("schema_name") + "." + row.get("table_name") + "." + row.get("column_name");
			list.add(new Sequence(name, ((Number) row.get("increment")).intValue(), (increment, offset) -> {
				throw new UnsupportedOperationException("SQL Server cannot change the increment of the identity column " + name
						+ ": recreate it with IDENTITY(<seed>, " + increment + ")");
			}));
		}
		return list;
	}

	/** User sequences and identity columns, both restarted above their last value with the new increment. */
	private List<Sequence> hsqldbSequences() {
		String system = " NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS')";
		List<Sequence> list = new ArrayList<>();
		for (Map row : SQLUtils.query(con, "SELECT SEQUENCE_SCHEMA, SEQUENCE_NAME, INCREMENT, NEXT_VALUE FROM INFORMATION_SCHEMA.SEQUENCES "
				+ "WHERE SEQUENCE_SCHEMA" + system, "normalizeColumnNames")) {
			String name = quote(row.get("sequence_schema"), '"', '"') + "." + quote(row.get("sequence_name"), '"', '"');
			long next = Long.parseLong(String.valueOf(row.get("next_value")));
			list.add(new Sequence(name, Integer.parseInt(String.valueOf(row.get("increment"))), (increment, offset) -> {
				update("ALTER SEQUENCE " + name + " RESTART WITH " + Sequence.next(next, increment, offset));
				update("ALTER SEQUENCE " + name + " INCREMENT BY " + increment);
			}));
		}
		for (Map row : SQLUtils.query(con, "SELECT TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME, IDENTITY_INCREMENT FROM INFORMATION_SCHEMA.COLUMNS "
				+ "WHERE IS_IDENTITY = 'YES' AND TABLE_SCHEMA" + system, "normalizeColumnNames")) {
			String table = quote(row.get("table_schema"), '"', '"') + "." + quote(row.get("table_name"), '"', '"');
			String column = quote(row.get("column_name"), '"', '"');
			list.add(new Sequence(table + "." + column, Integer.parseInt(String.valueOf(row.get("identity_increment"))), (increment, offset) -> {
				Number max = SQLUtils.firstResult(Number.class, con, "SELECT MAX(" + column + ") FROM " + table);
				long next = Sequence.next(max == null ? 1 : max.longValue() + 1, increment, offset);
				update("ALTER TABLE " + table + " ALTER COLUMN " + column + " RESTART WITH " + next + " SET INCREMENT BY " + increment);
			}));
		}
		return list;
	}

	private static String quote(Object name, char open, char close) {
		return open + String.valueOf(name).replace(String.valueOf(close), String.valueOf(close) + close) + close;
	}

	private void update(String sql) throws SQLException {
		try (Statement st = con.createStatement()) {
			st.executeUpdate(sql);
		}
	}

	/** Closes the connection if this DB took it from a data source. */
	public void close() {
		if (ds != null) {
			SQLUtils.closeQuietly(con);
		}
	}
}
