/*
 * Converts a replication event to {"type": enum name, "entity": ...}, encoding the entity through
 * EntityAdapter by passing Entity.class as its declared type. Reading restores the type from its
 * name but keeps the entity as its raw JSON text, so the returned event holds a String rather than
 * a built object.
 */
package com.dorsatec.kernel.serialize;

import com.dorsatec.kernel.db.dao.ReplicationEvent;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ReplicationEventAdapter implements JsonSerializer<ReplicationEvent>, JsonDeserializer<ReplicationEvent> {
	@Override
	public JsonElement serialize(ReplicationEvent event, Type type, JsonSerializationContext ctx) {
		JsonObject element = new JsonObject();
		element.addProperty("type", event.type.name());
		element.add("entity", ctx.serialize(event.entity, Entity.class));
		return element;
	}

	@Override
	public ReplicationEvent deserialize(JsonElement element, Type type, JsonDeserializationContext ctx) throws JsonParseException {
		JsonObject e = (JsonObject) element;
		// An unknown type name makes valueOf throw IllegalArgumentException.
		ReplicationEvent.ReplicationType t = ReplicationEvent.ReplicationType.valueOf(e.get("type").getAsString());
		Object object = e.get("entity").toString();
		return new ReplicationEvent(t, object);
	}
}
