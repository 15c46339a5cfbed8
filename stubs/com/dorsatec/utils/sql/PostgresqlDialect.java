/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.sql;

/** PostgreSQL: standard double-quoted identifiers and literals. */
public class PostgresqlDialect implements Dialect {

	@Override
	public char getEscapeChar() {
		return '"';
	}
}
