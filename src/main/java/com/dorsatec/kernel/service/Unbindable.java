/*
 * Implemented by providers that can drop the value they currently hold.
 */
package com.dorsatec.kernel.service;

public interface Unbindable {
	public void unbind(Object o);
}
