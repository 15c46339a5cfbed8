/*
 * Reads a named property through Utils.prop on every get, so each call sees the current value.
 */
package com.dorsatec.kernel.di;

import com.dorsatec.utils.Provider;
import com.dorsatec.utils.Utils;

public class PropertyValueProvider implements Provider {

	private String property;
	
	public PropertyValueProvider(String property) {
		this.property = property;
	}
	
	@Override
	public Object get() {
		String value = Utils.prop(property);
		// Surrounding whitespace is trimmed, so " 8080 " gives "8080"; a missing property stays
		// null.
		return value != null ? value.trim() : null;
	}
	
}
