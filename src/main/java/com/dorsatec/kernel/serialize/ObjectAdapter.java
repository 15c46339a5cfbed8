/*
 * Handles values declared as plain Object, which carry no type of their own. It writes them as
 * {"class": runtime class name, "value": ...} and reads the value back as the named class.
 */
package com.dorsatec.kernel.serialize;

import com.dorsatec.utils.Reflection;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Custom deserializer for "java.lang.Object" class object property of content
 * object.
 * 
 * 
 */
public class ObjectAdapter implements JsonSerializer<Object>, JsonDeserializer<Object> {

	@Override
	public Object deserialize(JsonElement element, Type type, JsonDeserializationContext ctx) throws JsonParseException {
		JsonObject e = (JsonObject) element;
		// The element must be an object whose "class" names a loadable class; "value" is then read
		// as that class.
		return ctx.deserialize(e.get("value"), getClass(e));
	}

	public JsonElement serialize(Object o, Type type, JsonSerializationContext ctx) {
		JsonObject e = new JsonObject();
		e.addProperty("class", getClassName(o));
		// ctx.serialize(o) uses the runtime type, so the value is encoded by that type's own
		// adapter.
		e.add("value", ctx.serialize(o));
		return e;
	}

	private Class getClass(JsonObject e) {
		String clz = e.get("class").getAsString();
		return Reflection.forName(clz);
	}

	private String getClassName(Object value) {
		return value.getClass().getName();
	}
}
