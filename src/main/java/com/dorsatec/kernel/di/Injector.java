package com.dorsatec.kernel.di;

/**
 * Injects objects after a class has been loaded
 * 
 */
public interface Injector {
	/**
	 * uninject reverses inject for the same object.
	 */
	public void inject(Object o);

	public void uninject(Object o);
}
