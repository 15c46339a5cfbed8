/*
 * Contract for disposing of a given object; implementations decide what that means.
 */
package com.dorsatec.kernel;

public interface Destroyer {

	public void destroy(Object object);
}
