package com.dorsatec.kernel;

/**
 * Allows access to object values via a key value.
 */
public interface ParamProvider<T> {

	T get(Object... keys);
}
