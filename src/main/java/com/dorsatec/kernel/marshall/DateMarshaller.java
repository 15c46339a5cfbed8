/*
 * Writes a Date as a JSON string, quoting whatever DateUtils.getDateTime formats it to; the
 * context is not used.
 */
package com.dorsatec.kernel.marshall;

import com.dorsatec.kernel.marshal.MarshallContext;
import com.dorsatec.kernel.marshal.Marshaller;
import com.dorsatec.utils.DateUtils;

import java.util.Date;

public class DateMarshaller implements Marshaller<Date> {

	public DateMarshaller() {
		super();
	}

	@Override
	public Object marshall(Date o, MarshallContext ctx) {
		return "\"" + DateUtils.getDateTime(o) + "\"";
	}
}
