/*
 * Lifecycle contract with start and stop, implemented here by Kernel.
 */
package com.dorsatec.kernel;

public interface Controllable {

	void start();
	void stop();
}
