/*
 * Converts entities to and from a {"class", "value"} wrapper by walking their public fields with
 * reflection. Writing skips transient fields, null values and non-owning relation fields, and
 * writes dates as ISO strings. Other values go back through the Gson context, so related objects
 * pass through the other registered adapters. Reading creates an instance of the named class,
 * fills each public non-transient field present in "value", and returns it wrapped in an Entity.
 */
package com.dorsatec.kernel.serialize;

import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Reflection;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.Map;

import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import org.apache.commons.beanutils.ConvertUtils;
import org.hibernate.Hibernate;

/**
 * 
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
public class EntityAdapter implements JsonSerializer<Object>, JsonDeserializer<Object> {

	@Override
	public Object deserialize(JsonElement element, Type type, JsonDeserializationContext ctx) throws JsonParseException {
		// The element must be an object with a "class" property naming the class to build.
		JsonObject e = (JsonObject) element;
		Class clz = getClass(e);
		if (Map.class.isAssignableFrom(clz)) {
			// deserialize as ordinary map
			return new Entity(ctx.deserialize(e.getAsJsonObject("value"), Map.class));

		}
		// Removing "class" alters the caller's JsonObject; after this only "value" is read.
		e.remove("class");
		Object o = Reflection.create(clz);
		e = e.getAsJsonObject("value");
		for (Field field : Reflection.getFields(clz)) {
			if (!Reflection.isPublic(field)) {
				continue;
			}
			if (field.isAnnotationPresent(Transient.class)) {
				continue;
			}

			JsonElement val = e.get(field.getName());
			if (val == null) {
				continue;
			}
			Object value = null;
			if (Reflection.isPrimitive(field.getType())) {
				// Primitive-like fields are parsed from the JSON text by ConvertUtils, using
				// whatever converters SerializeUtils.registerConverters installed.
				value = ConvertUtils.convert(val.getAsString(), field.getType());
			} else if (Enum.class.isAssignableFrom(field.getType())) {
				// Enums are matched by constant name, so an unknown name throws
				// IllegalArgumentException.
				value = Enum.valueOf((Class) field.getType(), val.getAsString());
			} else if (Date.class.isAssignableFrom(field.getType())) {
				value = DateUtils.getISO(val.getAsString());
			} else {
				value = ctx.deserialize(val, field.getGenericType());
			}
			Reflection.setValue(field, o, value);
		}
		return new Entity(o);
	}
	
	

	public JsonElement serialize(Object o, Type type, JsonSerializationContext ctx) {
		JsonObject wrapper = new JsonObject();

		// Hibernate.getClass unwraps a lazy proxy, so both the class name and the field list come
		// from the real entity class.
		Class clz = Hibernate.getClass(o);
		
		wrapper.addProperty("class", clz.getName());
		if (o instanceof Map) {
			wrapper.add("value", ctx.serialize(o));
			return wrapper;
		}

		JsonObject e = new JsonObject();
		for (Field field : Reflection.getFields(clz)) {
			if (!Reflection.isPublic(field)) {
				continue;
			}
			if (field.isAnnotationPresent(Transient.class)) {
				continue;
			}
			// Non-owning relation sides are left out of the output. These are join columns with
			// insertable=false, many-to-many fields with mappedBy, and every one-to-many field.
			JoinColumn join = field.getAnnotation(JoinColumn.class);
			if (join != null) {
				if (!join.insertable()) {
					continue;
				}
			}
			ManyToMany manyToMany = field.getAnnotation(ManyToMany.class);
			if (manyToMany != null) {
				if (!manyToMany.mappedBy().isEmpty()) {
					continue;
				}
			}

			if (field.getAnnotation(OneToMany.class) != null) {
				continue;
			}

			Object val = Reflection.getValue(field, o);
			if (val == null) {
				continue;
			}

			if (Reflection.isPrimitive(field.getType())) {
				e.add(field.getName(), ctx.serialize(val));
				continue;
			}
			if (Date.class.isAssignableFrom(field.getType())) {
				// Dates are written in the ISO form that DateUtils.getISO parses back in
				// deserialize, not in the builder's FULL date style.
				e.addProperty(field.getName(), DateUtils.getISO((Date) val));
			} else {
				e.add(field.getName(), ctx.serialize(val));
			}
		}

		wrapper.add("value", e);

		return wrapper;
	}

	private Class getClass(JsonObject e) {
		String clz = e.get("class").getAsString();
		return Reflection.forName(clz);
	}

	private String getClassName(Object value) {
		return value.getClass().getName();
	}
}
