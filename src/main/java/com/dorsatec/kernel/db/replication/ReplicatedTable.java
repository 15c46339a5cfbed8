package com.dorsatec.kernel.db.replication;

/**
 * A table whose changes are replicated, with the kinds of change to send. All flags start true.
 * Equal by table name, so a table reached through several entities is kept once.
 */
public class ReplicatedTable {

	private final String name;
	private boolean insert = true;
	private boolean update = true;
	private boolean delete = true;

	public ReplicatedTable(String name) {
		this.name = name;
	}

	public void setInsert(boolean insert) {
		this.insert = insert;
	}

	public void setUpdate(boolean update) {
		this.update = update;
	}

	public void setDelete(boolean delete) {
		this.delete = delete;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ReplicatedTable && name.equals(((ReplicatedTable) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
