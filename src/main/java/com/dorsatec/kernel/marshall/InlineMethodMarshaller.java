/*
 * Renders a whole bean as the result of calling one method on it. The method's declared return
 * type picks the marshaller once, at construction, and each call passes the returned value and the
 * caller's context to it.
 */
package com.dorsatec.kernel.marshall;

import com.dorsatec.kernel.marshal.MarshallContext;
import com.dorsatec.kernel.marshal.Marshaller;
import com.dorsatec.utils.Reflection;

import java.lang.reflect.Method;

public class InlineMethodMarshaller implements Marshaller {

	private Method method;
	private Marshaller marshaller;

	public InlineMethodMarshaller(Method method) {
		super();

		this.method = method;
		this.marshaller = MarshallFactory.getMarshaller(method.getReturnType());
	}

	@Override
	public Object marshall(Object bean, MarshallContext ctx) {
		Object value = Reflection.invoke(method, bean);
		return marshaller.marshall(value, ctx);
	}
}
