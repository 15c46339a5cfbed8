/*
 * Writes an Identifiable as just its id string. Reads one back by looking the id up through the
 * DAO for the target type, and falls back to a stub when no stored object is found.
 */
package com.dorsatec.kernel.serialize;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.dao.DAO;
import com.dorsatec.utils.Identifiable;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class IdentifiableAdapter implements JsonSerializer<Identifiable>, JsonDeserializer<Identifiable> {

	@Override
	public JsonElement serialize(Identifiable identifiable, Type type, JsonSerializationContext ctx) {
		return new JsonPrimitive(identifiable.getId().toString());
	}

	@Override
	public Identifiable deserialize(JsonElement json, Type type, JsonDeserializationContext ctx) throws JsonParseException {
		// The declared type must be a Class, because it is cast to pick the DAO from DbManager.
		DAO<? extends Identifiable> dao = Kernel.get(DbManager.class).getDao((Class) type);
		Identifiable o = dao.get(json.getAsString());
		if (o == null) {
			/**
			 * Create stub object.
			 */
			o = dao.getStub(json.getAsString());
		}
		return o;
	}
}
