/*
 * Converts commons-collections Buffers to and from JSON. Writing pairs "data" with a copy of the
 * elements and "maxSize" with the capacity, then encodes that map through a private MapAdapter.
 * Reading accepts either a bare array or that object form.
 */
package com.dorsatec.kernel.serialize;

import com.dorsatec.utils.Utils;
import com.dorsatec.utils.collections.SynchronizedBuffer;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections.Buffer;

public class SynchronizedBufferAdapter implements JsonSerializer<Buffer>, JsonDeserializer<Buffer> {
	private MapAdapter adapter = new MapAdapter();
			

	@Override
	public Buffer deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext ctx) throws JsonParseException {
		if (jsonElement instanceof JsonArray) {
			JsonArray array = (JsonArray) jsonElement;
			// In the array form, the capacity equals the element count, and each element is read
			// as Object; in SerializeUtils' Gson that goes through ObjectAdapter.
			Buffer buffer = new SynchronizedBuffer(array.size());
			for (int i = 0; i < array.size(); i++) {
				buffer.add(ctx.deserialize(array.get(i), Object.class));
			}
			return buffer;
		}

		Map map = adapter.deserialize(jsonElement, type, ctx);
		int maxSize = Integer.valueOf(map.get("maxSize").toString());
		// A maxSize of zero or below falls back to a capacity of 50.
		Buffer buffer = new SynchronizedBuffer(maxSize > 0 ? maxSize : 50);
		buffer.addAll((Collection) map.get("data"));
		return buffer;
	}

	@Override
	public JsonElement serialize(Buffer buffer, Type type, JsonSerializationContext ctx) {
		int size = buffer.size();
		if (buffer instanceof SynchronizedBuffer) {
			// Other buffers write their current size instead; 3 elements give maxSize 3.
			size = ((SynchronizedBuffer) buffer).getMaxSize();
		}
		Map map = Utils.toMap("data", new ArrayList(buffer), "maxSize", size);
		return adapter.serialize(map, type, ctx);
	}
}
