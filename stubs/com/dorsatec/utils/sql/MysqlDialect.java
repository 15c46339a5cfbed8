/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.sql;

/** MySQL and MariaDB (also used for H2): back-quoted identifiers, backslash escapes in literals. */
public class MysqlDialect implements Dialect {

	@Override
	public char getEscapeChar() {
		return '`';
	}

	@Override
	public String escapeValue(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}
}
