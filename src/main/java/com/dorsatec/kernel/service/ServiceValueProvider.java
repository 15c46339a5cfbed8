package com.dorsatec.kernel.service;

import com.dorsatec.kernel.Destroyer;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.utils.Provider;
import com.dorsatec.utils.Reflection;

/**
 * Provides a service looked up from the kernel, optionally returning null
 * when the service is not available.
 */
public class ServiceValueProvider implements Provider, Destroyer { 
	
	private Class service;
	private boolean nullable;

	public ServiceValueProvider(Class service, boolean nullable) {
		this.service = service;
		this.nullable = nullable;
	}

	@Override
	public Object get() {
		// When nullable is set, the lookup goes through Kernel.safeGet; otherwise it uses
		// Kernel.get.
		return nullable ? Kernel.safeGet(service) : Kernel.get(service);
	}

	@Override
	public void destroy(Object object) {
		// Only @Stop methods run. No extension is undone here.
		Reflection.invokeMethods(object, Stop.class);
	}
	

}
