/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.collections;

import java.util.AbstractList;

/** A list that silently discards everything added to it; it is always empty. */
public class Blackhole<E> extends AbstractList<E> {

	@Override
	public boolean add(E e) {
		return false;
	}

	@Override
	public void add(int index, E element) {
	}

	@Override
	public E get(int index) {
		throw new IndexOutOfBoundsException("Index: " + index + ", Size: 0");
	}

	@Override
	public int size() {
		return 0;
	}
}
