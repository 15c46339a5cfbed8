/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils;

import com.dorsatec.utils.db.SQL;
import com.dorsatec.utils.sql.Dialect;
import com.dorsatec.utils.sql.MssqlDialect;
import com.dorsatec.utils.sql.MysqlDialect;
import com.dorsatec.utils.sql.PostgresqlDialect;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * Static JDBC helpers. Values always travel as statement parameters. SQLExceptions come out
 * wrapped in RuntimeException. Helpers given a Connection leave it open; helpers given a
 * DataSource take a connection of their own and close it.
 */
public class SQLUtils {

	/** A last query argument equal to this is not bound: it makes the row keys lower-case. */
	private static final String NORMALIZE_COLUMN_NAMES = "normalizeColumnNames";

	/** First column of the first row as the given type, or null when there is no row or it is NULL. */
	public static <T> T firstResult(Class<T> type, Connection con, String sql, Object... params) {
		try (PreparedStatement ps = prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
			if (!rs.next()) {
				return null;
			}
			Object value = value(rs, 1, rs.getMetaData().getColumnType(1));
			if (value == null || type.isInstance(value)) {
				return type.cast(value);
			}
			return type.cast(ConvertUtils.convert(value, type));
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public static <T> T firstResult(Class<T> type, DataSource ds, String sql, Object... params) {
		Connection con = connect(ds);
		try {
			return firstResult(type, con, sql, params);
		} finally {
			closeQuietly(con);
		}
	}

	/**
	 * Runs a query and returns its rows as column label to value maps, in column order. A last
	 * argument "normalizeColumnNames" is a flag, not a parameter: the labels become lower-case.
	 * Timestamps come as java.sql.Timestamp, BLOBs as byte[] and CLOBs as String.
	 */
	public static List<Map> query(Connection con, String sql, Object... params) {
		boolean normalize = params != null && params.length > 0 && NORMALIZE_COLUMN_NAMES.equals(params[params.length - 1]);
		if (normalize) {
			params = Arrays.copyOf(params, params.length - 1);
		}
		List<Map> rows = new ArrayList<>();
		try (PreparedStatement ps = prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			int count = meta.getColumnCount();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				for (int i = 1; i <= count; i++) {
					String label = meta.getColumnLabel(i);
					row.put(normalize ? label.toLowerCase(Locale.ROOT) : label, value(rs, i, meta.getColumnType(i)));
				}
				rows.add(row);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return rows;
	}

	public static List<Map> query(DataSource ds, String sql, Object... params) {
		Connection con = connect(ds);
		try {
			return query(con, sql, params);
		} finally {
			closeQuietly(con);
		}
	}

	/** Column names of a table in the connection's current catalog and schema, in table order. */
	public static List<String> getColumns(Connection con, String table) {
		List<String> columns = new ArrayList<>();
		try {
			DatabaseMetaData meta = con.getMetaData();
			// Unquoted names are stored upper-case by some databases and lower-case by others.
			for (String name : Arrays.asList(table, table.toUpperCase(Locale.ROOT), table.toLowerCase(Locale.ROOT))) {
				try (ResultSet rs = meta.getColumns(con.getCatalog(), schema(con), name, null)) {
					while (rs.next()) {
						if (name.equals(rs.getString("TABLE_NAME"))) {
							columns.add(rs.getString("COLUMN_NAME"));
						}
					}
				}
				if (!columns.isEmpty()) {
					break;
				}
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return columns;
	}

	/** The connection's current schema, or null where the driver has none. */
	private static String schema(Connection con) {
		try {
			return con.getSchema();
		} catch (SQLException | AbstractMethodError e) {
			return null;
		}
	}

	public static boolean isH2(Connection con) {
		return product(con).equals("h2");
	}

	public static boolean isHSQLDB(Connection con) {
		return product(con).startsWith("hsql");
	}

	public static boolean isMsSql(Connection con) {
		return product(con).contains("sql server");
	}

	/** MySQL or MariaDB. */
	public static boolean isMySql(Connection con) {
		String product = product(con);
		return product.contains("mysql") || product.contains("mariadb");
	}

	public static boolean isPostgreSQL(Connection con) {
		return product(con).contains("postgresql");
	}

	/** The lower-case database product name from the connection's metadata. */
	private static String product(Connection con) {
		try {
			return con.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Turns {@code :name} parameters into {@code ?} and returns the statement with the matching
	 * values in order. Text in quotes and {@code ::} casts are left alone; a name missing from
	 * the map is an error.
	 */
	public static Pair<String, Object[]> getNamed(String sql, Map<String, Object> params) {
		StringBuilder out = new StringBuilder(sql.length());
		List<Object> values = new ArrayList<>();
		int i = 0;
		while (i < sql.length()) {
			char c = sql.charAt(i);
			if (c == '\'' || c == '"') {
				int end = sql.indexOf(c, i + 1);
				end = end < 0 ? sql.length() : end + 1;
				out.append(sql, i, end);
				i = end;
			} else if (c == ':' && i + 1 < sql.length() && sql.charAt(i + 1) == ':') {
				out.append("::");
				i += 2;
			} else if (c == ':' && i + 1 < sql.length() && Character.isJavaIdentifierStart(sql.charAt(i + 1))) {
				int end = i + 1;
				while (end < sql.length() && Character.isJavaIdentifierPart(sql.charAt(end))) {
					end++;
				}
				String name = sql.substring(i + 1, end);
				if (!params.containsKey(name)) {
					throw new IllegalArgumentException("No value for parameter :" + name);
				}
				values.add(params.get(name));
				out.append('?');
				i = end;
			} else {
				out.append(c);
				i++;
			}
		}
		return new Pair<>(out.toString(), values.toArray());
	}

	/** {@code INSERT INTO table (columns...) VALUES (?...)} from column to value, columns quoted with the escape character. */
	public static SQL insert(String table, Map map, char escape) {
		StringBuilder columns = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> params = new ArrayList<>();
		for (Object o : map.entrySet()) {
			Map.Entry entry = (Map.Entry) o;
			if (params.size() > 0) {
				columns.append(", ");
				marks.append(", ");
			}
			columns.append(quote(String.valueOf(entry.getKey()), escape));
			marks.append('?');
			params.add(entry.getValue());
		}
		return new SQL("INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")", params);
	}

	/** {@code UPDATE table SET column = ?... WHERE where}; an empty where updates every row. */
	public static SQL update(String table, Map<String, String> fields, String where, char escape) {
		StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
		List<Object> params = new ArrayList<>();
		for (Map.Entry<String, String> entry : fields.entrySet()) {
			if (params.size() > 0) {
				sql.append(", ");
			}
			sql.append(quote(entry.getKey(), escape)).append(" = ?");
			params.add(entry.getValue());
		}
		if (where != null && !where.trim().isEmpty()) {
			sql.append(" WHERE ").append(where);
		}
		return new SQL(sql.toString(), params);
	}

	private static String quote(String identifier, char escape) {
		String q = String.valueOf(escape);
		return q + identifier.replace(q, q + q) + q;
	}

	/** The dialect of the database behind the data source (MySQL, MariaDB and H2 share one; HSQLDB uses SQL Server's). */
	public static Dialect getDialect(DataSource ds) {
		Connection con = connect(ds);
		try {
			if (isMySql(con) || isH2(con)) {
				return new MysqlDialect();
			} else if (isPostgreSQL(con)) {
				return new PostgresqlDialect();
			} else if (isMsSql(con)) {
				return new MssqlDialect();
			} else if (isHSQLDB(con)) {
				return new MssqlDialect() {
					@Override
					public String getValidationQuery() {
						return "SELECT 1 FROM INFORMATION_SCHEMA.SYSTEM_USERS";
					}
				};
			}
			throw new UnsupportedOperationException("Unsupported database: " + product(con));
		} finally {
			closeQuietly(con);
		}
	}

	/** Runs the statement with its parameters and returns the update count. */
	public static int execute(Connection con, SQL sql) {
		Object[] params = sql.getParams() == null ? new Object[0] : sql.getParams().toArray();
		try (PreparedStatement ps = prepare(con, sql.getSql(), params)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A HikariCP pool for the URL. The pool starts on first use, so settings such as the metric
	 * registry can still be changed until then.
	 */
	public static DataSource newDataSource(String url, String user, String pass) {
		HikariDataSource ds = new HikariDataSource();
		ds.setJdbcUrl(url);
		ds.setUsername(user);
		ds.setPassword(pass);
		return ds;
	}

	/** Shuts the pool down when the data source can be closed; null is ignored. */
	public static void close(DataSource ds) {
		if (ds instanceof AutoCloseable) {
			try {
				((AutoCloseable) ds).close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Closes the connection if there is one, ignoring errors. */
	public static void closeQuietly(Connection con) {
		if (con != null) {
			try {
				con.close();
			} catch (SQLException e) {
				// ignored
			}
		}
	}

	public static void executeStatement(Connection con, String sql, Object... params) {
		try (PreparedStatement ps = prepare(con, sql, params)) {
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public static void executeStatement(DataSource ds, String sql, Object... params) {
		Connection con = connect(ds);
		try {
			executeStatement(con, sql, params);
		} finally {
			closeQuietly(con);
		}
	}

	private static Connection connect(DataSource ds) {
		try {
			return ds.getConnection();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/** Prepares the statement and binds the values in order; a plain java.util.Date goes as a Timestamp. */
	private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		try {
			for (int i = 0; params != null && i < params.length; i++) {
				Object value = params[i];
				if (value instanceof java.util.Date && !(value instanceof Timestamp || value instanceof java.sql.Date || value instanceof java.sql.Time)) {
					value = new Timestamp(((java.util.Date) value).getTime());
				}
				ps.setObject(i + 1, value);
			}
			return ps;
		} catch (SQLException e) {
			ps.close();
			throw e;
		}
	}

	/** Reads one column: date and time types through their own getters, LOBs as byte[] or String. */
	private static Object value(ResultSet rs, int column, int type) throws SQLException {
		switch (type) {
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE:
				return rs.getTimestamp(column);
			case Types.DATE:
				return rs.getDate(column);
			case Types.TIME:
				return rs.getTime(column);
			default:
				break;
		}
		Object value = rs.getObject(column);
		if (value instanceof Blob) {
			Blob blob = (Blob) value;
			value = blob.getBytes(1, (int) blob.length());
		} else if (value instanceof Clob) {
			Clob clob = (Clob) value;
			value = clob.getSubString(1, (int) clob.length());
		}
		return value;
	}
}
