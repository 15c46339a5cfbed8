/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.collections;

import org.apache.commons.collections.BoundedCollection;
import org.apache.commons.collections.buffer.CircularFifoBuffer;

/**
 * A bounded FIFO ring buffer that drops its oldest element when a new one is added while full.
 * Every method locks on the buffer itself; iteration does not, so iterate inside
 * synchronized (buffer).
 */
public class SynchronizedBuffer extends org.apache.commons.collections.buffer.SynchronizedBuffer {

	/**
	 * @param maxSize capacity; CircularFifoBuffer needs at least one slot, so 0 (an empty array
	 *            read by SynchronizedBufferAdapter) gives a capacity of 1
	 */
	public SynchronizedBuffer(int maxSize) {
		super(new CircularFifoBuffer(Math.max(1, maxSize)));
	}

	/** The capacity. */
	public int getMaxSize() {
		return ((BoundedCollection) collection).maxSize();
	}
}
