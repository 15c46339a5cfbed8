/*
 * Shared helpers for the list and map adapters that convert one element to JSON and read one back.
 * Strings, integers, booleans and maps are written bare. Any other value is wrapped in an object
 * carrying its class name and its value, so the reading side can rebuild it with the right type.
 * An object without a class property is read as a plain map.
 */
package com.dorsatec.kernel.serialize;

import com.dorsatec.utils.Reflection;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;

import java.util.Map;

import org.hibernate.Hibernate;

/**
 * Base for collection adapters. Strings, integers, booleans and maps are
 * written as they are, other elements are wrapped together with their class
 * name.<br/>
 * Entities are represented as objects like
 * <pre>{
	    "class": "com.dorsatec.entities.smartip.PlaneBase",
	    "value": {
	        "e": 0,
	        "u": 0,
	        "n": 0
	    }
   }</pre>
 * 
 */
public class CollectionAdapter {

	/**
	 * A missing "class" property returns Map.class, which ListAdapter and MapAdapter test for to
	 * read the whole object as a plain map.
	 */
	protected Class getClass(JsonObject e) {
		if (e.get("class") == null) {
			return Map.class;
		}

		String clz = e.get("class").getAsString();
		return Reflection.forName(clz);
	}

	protected String getClassName(Object value) {
		if (value instanceof Enum<?>) {
			Enum<?> constant = (Enum<?>) value;
			// Constants with their own bodies are anonymous subclasses, so the declaring class
			// gives the enum type's name rather than the subclass name.
			return constant.getDeclaringClass().getName();
		}
		if (value == null) {
			return null;
		}
		// Hibernate.getClass unwraps a lazy proxy, so the real entity class name is written.
		return Hibernate.getClass(value).getName();
	}

	protected Object getValue(JsonPrimitive primitive) {
		if (primitive.isString()) {
			return primitive.getAsString();
		}
		if (primitive.isBoolean()) {
			return primitive.getAsBoolean();
		}
		if (primitive.isNumber()) {
			// Every JSON number comes back as an Integer, matching the Integer-only bare case on
			// the write side.
			return primitive.getAsInt();
		}
		throw new IllegalStateException("Unknown json primitive: " + primitive);

	}

	protected JsonElement getValue(Object val, JsonSerializationContext ctx) {
		if (val == null) {
			return new JsonNull();
		}

		if (val instanceof String) {
			return new JsonPrimitive((String) val);
		}
		if (val instanceof Integer) {
			return new JsonPrimitive((Integer) val);
		}
		if (val instanceof Boolean) {
			return new JsonPrimitive((Boolean) val);
		}
		if (val instanceof Map) {
			return ctx.serialize(val);
		}

		// Any other type is wrapped. For example, a Long 5 becomes
		// {"class":"java.lang.Long","value":5}, so the reader restores a Long instead of an
		// Integer.
		JsonObject e = new JsonObject();
		e.addProperty("class", getClassName(val));
		e.add("value", ctx.serialize(val));
		return e;
	}

}
