/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.reflection;

import java.lang.reflect.Field;

/** A field with unchecked, visibility-independent get and set. */
public class FieldWrapper {

	private final Field field;

	public FieldWrapper(Field field) {
		this.field = field;
	}

	public Field getField() {
		return field;
	}

	public String getName() {
		return field.getName();
	}

	public Class getType() {
		return field.getType();
	}

	/** The field's value in instance. */
	public Object get(Object instance) {
		return com.dorsatec.utils.Reflection.getValue(field, instance);
	}

	/** Sets the field's value in instance. */
	public void set(Object instance, Object value) {
		com.dorsatec.utils.Reflection.setValue(field, instance, value);
	}

	@Override
	public String toString() {
		return field.toString();
	}
}
