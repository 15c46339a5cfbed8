/*
 * Writes one reflected field on target objects with the value a Provider returns. When direct
 * assignment fails it converts the value's text to the field type instead; uninject clears the
 * field to null.
 */
package com.dorsatec.kernel.di;

import com.dorsatec.utils.Provider;

import java.lang.reflect.Field;

import org.apache.commons.beanutils.ConvertUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldInjector implements Injector {
	private static Logger log = LoggerFactory.getLogger(FieldInjector.class);
	
	private Field field;
	private Provider value;

	public FieldInjector(Field field, Provider value) {
		this.field = field;
		
		// Made accessible once here, so inject and uninject can write private fields.
		this.field.setAccessible(true);
		this.value = value;
	}
	
	public void inject(Object o) {
		try {
			Object val = value.get();

			// A null value leaves the field as it is rather than clearing it.
			if (val == null) {
				return;
			}

			if (log.isTraceEnabled()) {
				log.trace("Injecting {} into {}", val, field.getDeclaringClass().getSimpleName() + "." + field.getName());
			}
			
			try {
				field.set(o, val);
			} catch (Exception e) {
				// When direct assignment is rejected, as with a String into an int field, the text
				// is converted to the field type, so "42" sets 42.
				field.set(o, ConvertUtils.convert(val.toString(), field.getType()));
			}

		} catch (Exception e) {
			// Any failure is rethrown with the declaring class and field name in front of the
			// message.
			throw new RuntimeException(field.getDeclaringClass().getSimpleName() + "." + field.getName() + ": " + e.getMessage(), e);
		}
	}

	public void uninject(Object o) {
		try {
			// Only fields of reference type can be cleared this way; a primitive field rejects
			// null with IllegalArgumentException.
			field.set(o, null);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
	
	public String toString() {
		return field.toString();
	}
}
