/*
 * Passes the data a JsonString holds straight into the output, unquoted, so already-built JSON
 * text is embedded as is.
 */
package com.dorsatec.kernel.marshall;

import com.dorsatec.kernel.marshal.MarshallContext;
import com.dorsatec.kernel.marshal.Marshaller;
import com.dorsatec.utils.js.JsonString;

public class JsonStringMarshaller implements Marshaller<JsonString> {

    public JsonStringMarshaller() {
        super();
    }

    @Override
    public Object marshall(JsonString o, MarshallContext ctx) {
        return o.getData();
    }
}
