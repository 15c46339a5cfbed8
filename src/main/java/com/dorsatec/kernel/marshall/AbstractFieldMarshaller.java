/*
 * Holds a reflected field and a label taken from that field's name, for subclasses to use.
 */
package com.dorsatec.kernel.marshall;

import java.lang.reflect.Field;

public class AbstractFieldMarshaller {

	protected String label;

	protected Field field;

	public AbstractFieldMarshaller(Field field) {
		super();
		this.field = field;
		this.label = field.getName();
	}

}
