/*
 * Generates a cglib subclass in which each method, selected by name, first runs a chain of
 * InvocationHandlers and then the original implementation. Class-level handlers apply to every
 * method except equals, hashCode and toString, which pass straight through. A method-level handler
 * registered under the method name is appended after the class-level ones. Callbacks are
 * registered statically on the generated class, so every instance created from it shares them.
 */
package com.dorsatec.kernel.aop;

import com.dorsatec.utils.ArrayUtils;
import com.dorsatec.utils.Reflection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodProxy;
import net.sf.cglib.proxy.NoOp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyFactory {

	private static final Logger log = LoggerFactory.getLogger(ProxyFactory.class);
	
	private ProxyFactory() {
	}

	public static Class createProxy(Class clazz, List<InvocationHandler> classLevel,
									Map<String, InvocationHandler> methodLevel) {
		// With no handlers at all, the class is returned unproxied.
		if(classLevel.isEmpty() && methodLevel.isEmpty()) {
			return clazz;
		}
		
		Enhancer enhancer = new Enhancer();

		// Caching is off, so each call generates its own class and registerStaticCallbacks below
		// sets callbacks on that class alone.
		enhancer.setUseCache(false);
		enhancer.setUseFactory(false);
		enhancer.setSuperclass(clazz);
		enhancer.setInterfaces(clazz.getInterfaces());
		
		InvocationHandler[] baseInterceptors = classLevel.toArray(new InvocationHandler[0]);
		List<Method> methods = Reflection.getMethods(clazz);

		// Maps each method name to a callback index. Overloads share a name, so the last one
		// listed keeps the index and all of them use its callback.
		Map<String, Integer> map = new HashMap<String, Integer>();
		Callback[] callbacks = new Callback[methods.size()];
		Class[] callbackTypes = new Class[methods.size()];

		for (int i = 0; i < methods.size(); i++) {
			Method m = methods.get(i);
			String name = m.getName();
			
			if (name.equals("equals") || "hashCode".equals(name) || "toString".equals(name)) {
				callbackTypes[i] = NoOp.class;
				callbacks[i] = NoOp.INSTANCE;
				map.put(m.getName(), i);
			} else {
				InvocationHandler[] handlers = new InvocationHandler[baseInterceptors.length];

				System.arraycopy(baseInterceptors, 0, handlers, 0, baseInterceptors.length);

				if (methodLevel.containsKey(m.getName())) {
					handlers = (InvocationHandler[]) ArrayUtils.add(InvocationHandler.class, handlers, methodLevel.get(m.getName()));
				}

				callbacks[i] = new MethodInterceptor(handlers);
				map.put(m.getName(), i);
				callbackTypes[i] = MethodInterceptor.class;
			}
		}

		enhancer.setCallbackFilter(new CallbackFilter(map));
		enhancer.setCallbackTypes(callbackTypes);
		
		Class proxy = enhancer.createClass();
		
		Enhancer.registerStaticCallbacks(proxy, callbacks);
		
		return proxy;
	}

	private static class CallbackFilter implements net.sf.cglib.proxy.CallbackFilter {
		private Map<String, Integer> map;

		public CallbackFilter(Map<String, Integer> map) {
			this.map = map;
		}

		@Override
		public int accept(Method method) {
			// cglib asks this for each method while it generates the class, and the returned index
			// selects the entry in callbacks.
			return map.get(method.getName());
		}
	}

	private static class MethodInterceptor implements net.sf.cglib.proxy.MethodInterceptor {

		private InvocationHandler[] interceptors;

		public MethodInterceptor(InvocationHandler... interceptors) {
			this.interceptors = interceptors;
		}

		@Override
		public Object intercept(Object target, Method method, Object[] args, MethodProxy proxy) throws Throwable {
			// Handlers run in order for their side effects and their return values are dropped. A
			// handler that throws stops the chain before the superclass method runs.
			for(InvocationHandler interceptor : interceptors){
				log.debug("Invoking interceptor {}", interceptor);
				interceptor.invoke(target, method, args);
			}
			
			return proxy.invokeSuper(target, args);
		}
	}

}
