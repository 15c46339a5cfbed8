/*
 * Writes a list as a JSON array of elements encoded by CollectionAdapter, and reads one back into
 * an ArrayList. Bare primitives and nulls are kept as they are, objects without a class are read
 * as maps, and wrapped objects are rebuilt as the class they name.
 */
package com.dorsatec.kernel.serialize;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListAdapter extends CollectionAdapter implements JsonSerializer<List>, JsonDeserializer<List> {

	@Override
	public JsonElement serialize(List list, Type type, JsonSerializationContext ctx) {
		JsonArray json = new JsonArray();
		for (Object o : list) {
			// For example, ["a", 3, 5L] is written as ["a", 3,
			// {"class":"java.lang.Long","value":5}].
			json.add(getValue(o, ctx));
		}

		return json;
	}

	@Override
	public List deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext ctx) throws JsonParseException {
		JsonArray json = (JsonArray) jsonElement;

		List list = new ArrayList();
		for (JsonElement entry : json) {
			if (entry instanceof JsonPrimitive) {
				list.add(getValue((JsonPrimitive) entry));
			} else if (entry instanceof JsonNull) {
				list.add(null);
			} else {
				// Any entry that is not a primitive or null must be a JSON object; otherwise this
				// cast throws ClassCastException.
				JsonObject e = (JsonObject) entry;
				Class clz = getClass(e);
				if (clz == Map.class) {
					// deserialize as ordinary map
					list.add(ctx.deserialize(e, Map.class));
				} else {
					// deserialize as normal object
					list.add(ctx.deserialize(e.get("value"), getClass(e)));
				}
			}
		}
		return list;
	}

}
