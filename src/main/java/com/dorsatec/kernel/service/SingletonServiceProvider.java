/*
 * Creates one instance from its ServiceFactory on the first get and returns that same object until
 * destroy clears it. The next get after that builds a fresh one.
 */
package com.dorsatec.kernel.service;

import com.dorsatec.kernel.Destroyer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceProviderExtension(Singleton.class)
public class SingletonServiceProvider implements ServiceProvider, Destroyer {
	static final private Logger log = LoggerFactory.getLogger(SingletonServiceProvider.class);

	private ServiceFactory factory;
	private volatile Object instance;

	public SingletonServiceProvider(ServiceFactory factory) {
		this.factory = factory;
	}

	@Override
	public Class getInstanceClass() {
		return factory.getClazz();
	}

	@Override
	public Object get() {
		// Double-checked locking: the volatile field lets this unlocked check see a fully built
		// instance, and the second check under the lock stops two threads from both calling
		// factory.get.
		if (instance == null) {
			synchronized (this) {
				if (instance == null) {
					log.debug("Starting {} ", factory.getClazz().getSimpleName());
					instance = factory.get();
				}
			}
		}
		return instance;
	}

	@Override
	public void destroy(Object object) {
		// With no instance yet, the factory's destroy is skipped.
		if (instance != null) {
			log.debug("Destroying {} ", factory.getClazz().getSimpleName());
			factory.destroy(object);
		}
		instance = null;
	}

	@Override
	public String toString() {
		return "Singleton[" + factory.getClazz().getSimpleName() + "]";
	}
}
