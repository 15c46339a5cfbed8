/*
 * Declares a conversion of a whole bean object into a result of type T.
 */
package com.dorsatec.kernel.marshall;

public interface FieldMarshaller<T> {

	public T marshall(Object bean);

}
