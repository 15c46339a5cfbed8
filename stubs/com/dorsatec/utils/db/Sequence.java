/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.db;

import java.sql.SQLException;

/** A key generator of the database (a sequence, an identity column, or MySQL's auto-increment setting). */
public class Sequence {

	/** Changes the generator in the database. */
	interface Change {
		void apply(int increment, int offset) throws SQLException;
	}

	private final String name;
	private int increment;
	private final Change change;

	Sequence(String name, int increment, Change change) {
		this.name = name;
		this.increment = increment;
		this.change = change;
	}

	public int getIncrement() {
		return increment;
	}

	/**
	 * Makes the generator step by {@code increment} and hand out only keys equal to
	 * {@code offset} modulo {@code increment}, above every key it gave before, so nodes given the
	 * same increment and different offsets never produce the same key.
	 */
	public void setIncrement(int increment, int offset) {
		try {
			change.apply(increment, offset);
		} catch (SQLException e) {
			throw new RuntimeException("Failed to change " + name, e);
		}
		this.increment = increment;
	}

	/** The smallest value not below {@code min} that is equal to offset modulo increment. */
	static long next(long min, int increment, int offset) {
		return min + Math.floorMod(offset - min, (long) increment);
	}

	@Override
	public String toString() {
		return name + " (increment " + increment + ")";
	}
}
