/*
 * Maps a class to a provider of argument arrays for constructing it.
 */
package com.dorsatec.kernel.service;

import com.dorsatec.utils.Provider;

public interface ConstructorParamProvider {
    Provider<Object[]> getConstructorParams(Class clazz);
}
