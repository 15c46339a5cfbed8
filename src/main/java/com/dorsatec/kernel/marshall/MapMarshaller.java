/*
 * Writes a Map as a JSON object whose keys are the entries' key toString() forms in quotes, and
 * whose values use a marshaller looked up by their runtime class.
 */
package com.dorsatec.kernel.marshall;

import com.dorsatec.kernel.marshal.MarshallContext;
import com.dorsatec.kernel.marshal.Marshaller;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class MapMarshaller implements Marshaller<Map> {

	public MapMarshaller() {
		super();
	}

	@Override
	public Object marshall(Map o, MarshallContext ctx) {

		StringBuilder builder = new StringBuilder();
		builder.append("{");
		Iterator<Entry> iter = o.entrySet().iterator();
		int count = 0;
		while (iter.hasNext()) {
			Entry entry = iter.next();
			Object val = entry.getValue();
			// Entries with null values are skipped and don't advance count, so no stray comma is
			// written.
			if (val == null) {
				continue;
			}
			if (count++ > 0) {
				builder.append(",");
			}
			// The lookup uses the default factory overload with a fresh context, so classes
			// already visited in ctx don't limit how a nested bean marshaller is built.
			builder.append("\"").append(entry.getKey()).append("\" :").append(MarshallFactory.getMarshaller(val.getClass()).marshall(val, ctx));

		}
		builder.append("}");
		return builder.toString();
	}
}
