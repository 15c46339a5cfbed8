/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.sql;

/**
 * SQL Server (also used for HSQLDB): double-quoted identifiers, which both accept (SQL Server with
 * QUOTED_IDENTIFIER on, its JDBC default).
 */
public class MssqlDialect implements Dialect {

	@Override
	public char getEscapeChar() {
		return '"';
	}
}
