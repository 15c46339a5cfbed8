/*
 * RESTEasy resource factory that manages no instances itself: each request's resource is whatever
 * Kernel.get returns for the class given at construction. The lifecycle callbacks do nothing.
 */
package com.dorsatec.kernel.web;

import com.dorsatec.kernel.Kernel;

import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.HttpResponse;
import org.jboss.resteasy.spi.InjectorFactory;
import org.jboss.resteasy.spi.ResourceFactory;

/**
 * Simple resource factory that obtains the resource instance from the {@link Kernel} for each request.
 */
public class ResourceFactoryImpl implements ResourceFactory {

	/**
	 * Serves both as the class RESTEasy scans and as the key for the kernel lookup.
	 */
	private Class clazz;

	public ResourceFactoryImpl(Class clazz) {
		this.clazz = clazz;
	}

	public Class<?> getScannableClass() {
		return clazz;
	}

	public void registered(InjectorFactory factory) {
	}

	public Object createResource(HttpRequest request, HttpResponse response,
			InjectorFactory factory) {
		return Kernel.get(clazz);
	}

	public void requestFinished(HttpRequest request, HttpResponse response, Object resource) {
	}

	public void unregistered() {
	}
}
