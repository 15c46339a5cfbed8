/*
 * Builds service instances for a provider. On the first get() it creates a proxy class that routes
 * calls through the interceptors registered for the service's class-level and method-level
 * annotations. Every get() then constructs a new proxy instance with arguments from the
 * constructor parameter provider, passes it through each extension and runs its Start methods.
 * destroy() runs Stop methods, then unextends.
 */
package com.dorsatec.kernel.service;

import com.dorsatec.kernel.Destroyer;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.aop.ProxyFactory;
import com.dorsatec.utils.Provider;
import com.dorsatec.utils.Reflection;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ServiceFactory is a generic provider that extends services based on a
 * specific provider implementation.
 */
public class ServiceFactory implements Provider, Destroyer {
    private static final Logger log = LoggerFactory.getLogger(ServiceFactory.class);

	private Class clazz;
	/**
	 * Built on the first get() and reused afterwards.
	 */
	private Class proxy;
	private List<Extension> extensions;
	private Map<Class<? extends Annotation>, InvocationHandler> interceptors;
	private Provider<Object[]> constructorParamProvider;

	public ServiceFactory(Class clazz, Map<Class<? extends Annotation>, InvocationHandler> interceptors, List<ExtensionProvider> extensionProviders, Provider<Object[]> constructorParamProvider) {
		this.clazz = clazz;
		this.interceptors = interceptors;
		this.constructorParamProvider = constructorParamProvider;
		extensions = new ArrayList<Extension>();
		// Extensions are resolved for this class once, here, so extensions loaded later are not
		// applied.
		for ( ExtensionProvider provider : extensionProviders ) {
			Extension extension = provider.getExtension(clazz);
			extensions.add(extension);
		}
        extensions = new CopyOnWriteArrayList<>(extensions);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public Object get() {
		if ( proxy == null ) {
			proxy = createProxy(); 
		}
		Object[] args;
		try {
			// A failure fetching constructor arguments is rethrown unchecked, with the class name
			// in the message.
			args = constructorParamProvider.get();
		} catch (Exception e) {
			throw new RuntimeException("Unable to construct: " + clazz.getName() + " " + e.getMessage(), e);
		}
		Object object = Reflection.create(proxy, args);
		for ( Extension extension : extensions ) {
			// An extension may return a different object; the next extension and the caller
			// receive that result.
			object = extension.extend(object);
		}
		Reflection.invokeMethods(object, Start.class);
		return object;
	}

    @SuppressWarnings("unchecked")
	private Class createProxy() {
		List<InvocationHandler> classLevel = new ArrayList<InvocationHandler>();
		Map<String, InvocationHandler> methodLevel = new HashMap<String, InvocationHandler>();
		
		for (Class annot : Kernel.instance().annotations(clazz) ) {
			if ( interceptors.containsKey(annot) ) {
				classLevel.add(interceptors.get(annot));
			}
		}
		// The map is keyed by method name alone, so overloads share one handler. If a method
		// carries several intercepted annotations, the last one seen wins.
		for (Method method : Reflection.getMethods(clazz)) {
			for (Annotation annot : method.getAnnotations()) {
				if ( interceptors.containsKey(annot.annotationType()) ) {
					methodLevel.put(method.getName(), interceptors.get(annot.annotationType()));
				}
			}
		}
		return ProxyFactory.createProxy(clazz, classLevel, methodLevel);
	}

	@Override
	public void destroy(Object object) {
		// Stop methods run before extensions are removed. The trace appears only when
		// invokeMethods returns true.
		if (Reflection.invokeMethods(object, Stop.class)) {
            log.trace("Stopped " + clazz.getSimpleName());
        }
		for ( Extension extension : extensions ) {
			extension.unextend(object);
		}
	}
	
	public Class getClazz() {
		return clazz;
	}

}
