package com.dorsatec.kernel.db;

/**
 * Converts a given value into an entity of the resolved type
 *
 * @param <T> entity type
 */
public interface Resolver<T> {
    /**
     * Accepts any input type and returns an entity of type T.
     */
    T resolve(Object value);
}
