/*
 * Writes an enum constant as its toString() value in quotes, which for an enum is its name unless
 * that method is overridden.
 */
package com.dorsatec.kernel.marshall;

import com.dorsatec.kernel.marshal.MarshallContext;
import com.dorsatec.kernel.marshal.Marshaller;

public class EnumMarshaller implements Marshaller {

	public EnumMarshaller() {
		super();
	}

	@Override
	public Object marshall(Object o, MarshallContext ctx) {
		return "\"" + o.toString() + "\"";
	}
}
