/*
 * Hands string rendering to JsUtils.toString, so quoting and escaping are whatever that helper
 * does; the context is unused.
 */
package com.dorsatec.kernel.marshall;

import com.dorsatec.kernel.marshal.MarshallContext;
import com.dorsatec.kernel.marshal.Marshaller;
import com.dorsatec.utils.js.JsUtils;

public class StringMarshaller implements Marshaller {

	public StringMarshaller() {
		super();
	}

	@Override
	public Object marshall(Object o, MarshallContext ctx) {
		return JsUtils.toString(o);
	}
}
