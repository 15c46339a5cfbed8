/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.db;

import com.dorsatec.utils.SQLUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds and runs a CREATE TABLE (and its CREATE INDEX statements) with column types that suit
 * the database product of the connection. Names are written unquoted, so each database folds
 * them to its usual case and unquoted queries find them.
 */
public class TableBuilder {

	private enum Product { POSTGRESQL, MYSQL, MSSQL, HSQLDB, OTHER }

	private final Connection con;
	private final String table;
	private final Product product;
	private final List<String> columns = new ArrayList<>();
	private final List<String> indexes = new ArrayList<>();
	private String primaryKey;

	TableBuilder(Connection con, String table) {
		this.con = con;
		this.table = table;
		if (SQLUtils.isPostgreSQL(con)) {
			product = Product.POSTGRESQL;
		} else if (SQLUtils.isMySql(con)) {
			product = Product.MYSQL;
		} else if (SQLUtils.isMsSql(con)) {
			product = Product.MSSQL;
		} else if (SQLUtils.isHSQLDB(con)) {
			product = Product.HSQLDB;
		} else {
			product = Product.OTHER;
		}
	}

	public Column bigint(String name) {
		return new Column(name, "BIGINT");
	}

	/** Binary data read back as byte[]: BYTEA, LONGBLOB, VARBINARY(MAX), LONGVARBINARY or BLOB. */
	public Column blob(String name) {
		switch (product) {
			case POSTGRESQL:
				return new Column(name, "BYTEA");
			case MYSQL:
				return new Column(name, "LONGBLOB");
			case MSSQL:
				return new Column(name, "VARBINARY(MAX)");
			case HSQLDB:
				return new Column(name, "LONGVARBINARY");
			default:
				return new Column(name, "BLOB");
		}
	}

	public Column smallint(String name) {
		return new Column(name, "SMALLINT");
	}

	/** Date and time with milliseconds: DATETIME(3) on MySQL, DATETIME2 on SQL Server (where TIMESTAMP is a row version). */
	public Column timestamp(String name) {
		switch (product) {
			case MYSQL:
				return new Column(name, "DATETIME(3)");
			case MSSQL:
				return new Column(name, "DATETIME2");
			default:
				return new Column(name, "TIMESTAMP");
		}
	}

	/** A small number; SMALLINT on PostgreSQL, which has no TINYINT. */
	public Column tinyint(String name) {
		return new Column(name, product == Product.POSTGRESQL ? "SMALLINT" : "TINYINT");
	}

	/** Text of at most the given length; NVARCHAR on SQL Server. */
	public Column varchar(String name, int length) {
		return new Column(name, (product == Product.MSSQL ? "NVARCHAR(" : "VARCHAR(") + length + ")");
	}

	/** Text of any length (for NoSQLMap). */
	Column text(String name) {
		switch (product) {
			case POSTGRESQL:
				return new Column(name, "TEXT");
			case MYSQL:
				return new Column(name, "LONGTEXT");
			case MSSQL:
				return new Column(name, "NVARCHAR(MAX)");
			case HSQLDB:
				return new Column(name, "LONGVARCHAR");
			default:
				return new Column(name, "CLOB");
		}
	}

	/** Sets the primary key (for NoSQLMap). */
	TableBuilder primaryKey(String... columns) {
		primaryKey = String.join(", ", columns);
		return this;
	}

	/** Adds an index, created right after the table. */
	public TableBuilder index(String name, String... columns) {
		indexes.add("CREATE INDEX " + name + " ON " + table + " (" + String.join(", ", columns) + ")");
		return this;
	}

	/** Runs the CREATE TABLE and CREATE INDEX statements on the connection. */
	public void create() {
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (").append(String.join(", ", columns));
		if (primaryKey != null) {
			sql.append(", PRIMARY KEY (").append(primaryKey).append(")");
		}
		sql.append(")");
		try (Statement st = con.createStatement()) {
			st.executeUpdate(sql.toString());
			for (String index : indexes) {
				st.executeUpdate(index);
			}
		} catch (SQLException e) {
			throw new RuntimeException("Failed to create table " + table, e);
		}
	}

	/** One column being defined; add() puts it in the table. */
	public class Column {

		private final String name;
		private final String type;
		private boolean required;

		private Column(String name, String type) {
			this.name = name;
			this.type = type;
		}

		/** NOT NULL. */
		public Column required() {
			required = true;
			return this;
		}

		public TableBuilder add() {
			columns.add(name + " " + type + (required ? " NOT NULL" : ""));
			return TableBuilder.this;
		}
	}
}
