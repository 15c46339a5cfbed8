/*
 * Turns an In annotation on a field into a ServiceValueProvider for the field's type; a missing
 * annotation means not nullable.
 */
package com.dorsatec.kernel.di;

import com.dorsatec.kernel.service.ServiceValueProvider;
import com.dorsatec.utils.Provider;

@Provides(In.class)
public class ServiceInjectionProvider implements ValueProvider {

	@Override
	public Provider getProvider(Class clazz, Class fieldType, String fieldName, Object annotation) {
		In in = (In) annotation;
		return new ServiceValueProvider(fieldType, in == null ? false : in.nullable());
	}
}
