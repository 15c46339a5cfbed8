/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils;

import java.lang.reflect.Method;

/** A method call bound to its target, to run later (e.g. by a scheduler). */
public class DelayedInvocation implements Runnable {

	private final Object target;
	private final Method method;

	public DelayedInvocation(Object target, Method method) {
		this.target = target;
		this.method = method;
	}

	/** Invokes the method on the target without arguments; its exceptions are rethrown unchecked. */
	@Override
	public void run() {
		Reflection.invoke(method, target);
	}

	/** "Class.method" of the call. */
	@Override
	public String toString() {
		return method.getDeclaringClass().getSimpleName() + "." + method.getName();
	}
}
