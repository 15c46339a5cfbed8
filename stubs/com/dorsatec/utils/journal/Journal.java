/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.journal;

/** A write-ahead journal: entries stay until they are marked done, and unmarked ones can be recovered. */
public interface Journal {

	/** Stores data and returns the id of its entry. */
	Object add(byte[] data);

	/** Marks the entry with this id as done, so it is not recovered. A null id is ignored. */
	void mark(Object id);

	/** Calls back for every entry not yet marked, oldest first. */
	void recover(Recovery callback);

	/** Receives one unmarked entry during recover. */
	interface Recovery {

		void recover(Object id, byte[] data);
	}
}
