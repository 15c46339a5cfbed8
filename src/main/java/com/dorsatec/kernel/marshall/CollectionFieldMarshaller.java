/*
 * Writes a collection as a JSON array, choosing a marshaller for each element by its runtime
 * class, so mixed element types are handled one by one.
 */
package com.dorsatec.kernel.marshall;

import com.dorsatec.kernel.marshal.MarshallContext;
import com.dorsatec.kernel.marshal.Marshaller;

import java.util.Collection;
import java.util.Iterator;

public class CollectionFieldMarshaller implements Marshaller {

    public CollectionFieldMarshaller() {
        super();
    }

    @Override
    public Object marshall(Object o, MarshallContext ctx) {

        // A null collection gives an empty array rather than failing.
        if (o == null) {
            return "[]";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("[\n");
        Iterator iter = ((Collection) o).iterator();
        int count = 0;
        while (iter.hasNext()) {
            Object next = iter.next();

            // Null elements are dropped and don't advance count, so [1, null, 2] becomes
            // "[\n1,\n2]" with no empty slot.
            if (next == null) {
                continue;
            }
            if (count++ > 0) {
                builder.append(",\n");
            }
            Marshaller marshaller = MarshallFactory.getMarshaller(next.getClass(), false, ctx);
            builder.append(marshaller.marshall(next, ctx));
        }
        builder.append("]");
        return builder.toString();
    }
}
