/*
 * Writes numbers and booleans by their toString() form, unquoted; for example, Integer 42 becomes
 * 42, and a value is required.
 */
package com.dorsatec.kernel.marshall;

import com.dorsatec.kernel.marshal.MarshallContext;
import com.dorsatec.kernel.marshal.Marshaller;

public class PrimitiveMarshaller implements Marshaller {

	public PrimitiveMarshaller() {
		super();
	}

	@Override
	public Object marshall(Object o, MarshallContext ctx) {

		return o.toString();
	}
}
