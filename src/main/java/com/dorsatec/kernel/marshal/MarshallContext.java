/*
 * Holds an inline flag, true by default, and a set of classes; cloneCtx gives a new context with
 * its own copy of the set, so changes to the clone leave this one alone.
 */
package com.dorsatec.kernel.marshal;

import java.util.HashSet;
import java.util.Set;

public class MarshallContext {

	private boolean inline = true;
	private Set<Class> clazz = new HashSet<Class>();

	public boolean isInline() {
		return inline;
	}

	public void setInline(boolean inline) {
		this.inline = inline;
	}

	public Set<Class> getClazz() {
		return clazz;
	}

	public void setClazz(Set<Class> clazz) {
		this.clazz = clazz;
	}

	public MarshallContext cloneCtx() {
		MarshallContext clone = new MarshallContext();
		clone.setInline(inline);
		clone.getClazz().addAll(clazz);
		return clone;
	}
}
