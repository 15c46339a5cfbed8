/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A native SQL statement with its positional ({@code ?}) parameters, ready to send elsewhere. */
public class SQL implements Serializable {

	private static final long serialVersionUID = 1L;

	private String sql;
	private List<Object> params;

	/** For deserialization: replication sends statements as JSON. */
	SQL() {
	}

	public SQL(String sql) {
		this(sql, new ArrayList<>());
	}

	public SQL(String sql, List<Object> params) {
		this.sql = sql;
		this.params = params;
	}

	public String getSql() {
		return sql;
	}

	public List<Object> getParams() {
		return params;
	}

	@Override
	public String toString() {
		return sql + " " + params;
	}
}
