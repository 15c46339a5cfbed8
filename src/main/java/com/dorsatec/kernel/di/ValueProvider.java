/*
 * Builds a value Provider for a field from its class, type, name and annotation.
 */
package com.dorsatec.kernel.di;

import com.dorsatec.utils.Provider;

public interface ValueProvider<T> {


	Provider getProvider(Class clazz, Class fieldType, String fieldName, T annotation);
}
