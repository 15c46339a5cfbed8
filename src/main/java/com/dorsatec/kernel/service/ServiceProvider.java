/*
 * A Provider that also reports its implementation class, which may be null.
 */
package com.dorsatec.kernel.service;

import com.dorsatec.utils.Provider;

public interface ServiceProvider extends Provider {
	Class getInstanceClass();
}
