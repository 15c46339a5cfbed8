/*
 * Renders a whole bean as the value of one field. The accessor and the field-type marshaller are
 * both resolved once, at construction, with a default context.
 */
package com.dorsatec.kernel.marshall;

import com.dorsatec.kernel.marshal.MarshallContext;
import com.dorsatec.kernel.marshal.Marshaller;
import com.dorsatec.utils.Reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class InlineFieldMarshaller implements Marshaller {

	private Field field;
	private Marshaller marshaller;

	private Method accessor;

	public InlineFieldMarshaller(Field field) {
		super();

		this.field = field;
		this.accessor = Reflection.getAccessor(field);
		this.marshaller = MarshallFactory.getMarshaller(field.getType());
	}

	@Override
	public Object marshall(Object bean, MarshallContext ctx) {
		Object fieldValue;
		// With no accessor found, the field is read directly through reflection instead.
		if (accessor == null) {
			fieldValue = Reflection.getValue(field, bean);
		} else {
			fieldValue = Reflection.invoke(accessor, bean);
		}
		return marshaller.marshall(fieldValue, ctx);
	}
}
