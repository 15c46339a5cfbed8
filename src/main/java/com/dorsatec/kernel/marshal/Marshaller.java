/*
 * Converts an entity of type T to an object, guided by a MarshallContext.
 */
package com.dorsatec.kernel.marshal;

public interface Marshaller<T> {

	Object marshall(T entity, MarshallContext marshallContext);
}
