package com.dorsatec.kernel.web;

/**
 * Session that implements this interface allows the accessed time to be set back to its previous
 * value after it has been updated.
 */
public interface SessionUndoableAccessTime {

	/**
	 * Sets the last access time back to its value before the last update
	 */
	void undoLastAccessTime();

}
