/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.journal;

/** A journal that keeps nothing: add returns null and there is never anything to recover. */
public class JournalStub implements Journal {

	@Override
	public Object add(byte[] data) {
		return null;
	}

	@Override
	public void mark(Object id) {
	}

	@Override
	public void recover(Recovery callback) {
	}
}
