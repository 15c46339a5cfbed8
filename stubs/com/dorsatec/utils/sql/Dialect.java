/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.sql;

/** The SQL details that differ between database products. */
public interface Dialect {

	/** The character that quotes identifiers, doubled inside them. */
	char getEscapeChar();

	/** Quotes a column or other identifier, e.g. {@code name} becomes {@code "name"}. */
	default String escape(String identifier) {
		String quote = String.valueOf(getEscapeChar());
		return quote + identifier.replace(quote, quote + quote) + quote;
	}

	/**
	 * Escapes text for use inside a single-quoted SQL string literal; the quotes around it are
	 * not added.
	 */
	default String escapeValue(String value) {
		return value.replace("'", "''");
	}

	/** A cheap query that succeeds on a working connection. */
	default String getValidationQuery() {
		return "SELECT 1";
	}
}
