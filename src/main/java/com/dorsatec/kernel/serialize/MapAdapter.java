/*
 * Writes a map as a JSON object with one property per entry, keyed by the key's toString, and
 * values encoded by CollectionAdapter. Reading builds a HashMap from the same shape: primitives
 * and nulls as they are, objects without a class as nested maps, and wrapped objects as the class
 * they name. Keys always come back as strings, so a map keyed by Integer 1 returns with the key
 * "1".
 */
package com.dorsatec.kernel.serialize;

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
import java.util.HashMap;
import java.util.Map;

public class MapAdapter extends CollectionAdapter implements JsonSerializer<Map>, JsonDeserializer<Map> {

	@Override
	public Map deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext ctx) throws JsonParseException {
		JsonObject json = (JsonObject) jsonElement;
		Map map = new HashMap();
		
		for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
			if (entry.getValue() instanceof JsonPrimitive) {
				map.put(entry.getKey(), getValue((JsonPrimitive) entry.getValue())) ;
				// single value we simple add
			} else if (entry.getValue() instanceof JsonNull) {
				map.put(entry.getKey(), null);
			} else {
				// Values that are neither primitive nor null must be JSON objects; otherwise the
				// cast throws.
				JsonObject e = (JsonObject) entry.getValue();
				Class clz = getClass(e);
				if (clz == Map.class) {
					// deserialize as ordinary map
					map.put(entry.getKey(), ctx.deserialize(e, Map.class));
				} else {
					// deserialize as normal object
					map.put(entry.getKey(), ctx.deserialize(e.get("value"), getClass(e)));
				}
			}
		}
		return map;
	}

	@Override
	public JsonElement serialize(Map map, Type type, JsonSerializationContext ctx) {
		JsonObject json = new JsonObject();

		for (Object o : map.entrySet()) {
			Map.Entry entry = (Map.Entry) o;
			json.add(entry.getKey().toString(), getValue(entry.getValue(), ctx));
		}

		return json;
	}
	

}
