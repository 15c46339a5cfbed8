/*
 * Central entry point for JSON and property-map conversion. One static Gson carrying this
 * package's adapters is shared by serialize, _serialize and deserialize. serialize runs
 * @OnSerialize hooks first, and deserialize runs @OnDeserialize hooks afterwards, unwrapping
 * {"clazz"} and {"entity"} markers in map results. getFields and load convert between objects and
 * flat name-to-value maps, reducing Identifiable references to ids and enums to names.
 */
package com.dorsatec.kernel.serialize;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.dao.ReplicationEvent;
import com.dorsatec.kernel.marshal.Exclude;
import com.dorsatec.kernel.marshal.Inline;
import com.dorsatec.utils.EnumUtils;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.OnDeserialize;
import com.dorsatec.utils.OnSerialize;
import com.dorsatec.utils.reflection.FieldWrapper;
import com.dorsatec.utils.reflection.Reflection;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.Id;
import javax.persistence.Transient;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.converters.BooleanConverter;
import org.apache.commons.beanutils.converters.DateConverter;
import org.apache.commons.beanutils.converters.DoubleConverter;
import org.apache.commons.beanutils.converters.FloatConverter;
import org.apache.commons.beanutils.converters.IntegerConverter;
import org.apache.commons.beanutils.converters.LongConverter;
import org.apache.commons.collections.Buffer;

public class SerializeUtils {
	/**
	 * Null until gson() or light() builds it; whichever of the two ran last is used by every later
	 * call.
	 */
	private static Gson gson;

	public static void registerConverters() {
		DateConverter converter = new DateConverter();
		// These patterns are tried for String-to-Date conversion. A date.format system property
		// adds that pattern plus its minute and second variants, replacing the list wholesale.
		converter.setPatterns(new String[] { "yyyy-MM-dd", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss" });
		if (!Is.empty(System.getProperty("date.format"))) {
			converter.setPatterns(new String[] { "yyyy-MM-dd", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss", System.getProperty("date.format"),
					System.getProperty("date.format") + " HH:mm", System.getProperty("date.format") + " HH:mm:ss" });
		}
		ConvertUtils.register(converter, Date.class);

		String trueStrings[] = {"true", "on", "1"};
		// An empty string counts as false, so a blank value converts to false instead of failing.
		String falseStrings[] = {"false", "off", "0", ""};
		Converter bc = new BooleanConverter(trueStrings, falseStrings);
		ConvertUtils.register(bc, Boolean.class);
		ConvertUtils.register(bc, boolean.class);
		
		// A null default makes a failed number conversion return null instead of throwing.
		ConvertUtils.register(new IntegerConverter(null), Integer.class);
		ConvertUtils.register(new LongConverter(null), Long.class);
		ConvertUtils.register(new DoubleConverter(null), Double.class);
		ConvertUtils.register(new FloatConverter(null), Float.class);

	}

	private static Gson gson() {
		if (gson != null) {
			return gson;
 		}
		Logger.getLogger("com.google.gson").setLevel(Level.SEVERE);

		// Identifiable subtypes become id strings, and static and transient fields are skipped.
		gson = new GsonBuilder()
				.registerTypeHierarchyAdapter(Identifiable.class, new IdentifiableAdapter())
				.registerTypeHierarchyAdapter(Map.class, new MapAdapter())
				.registerTypeAdapter(Object.class, new ObjectAdapter())
				.registerTypeHierarchyAdapter(List.class, new ListAdapter())
				.registerTypeAdapter(Entity.class, new EntityAdapter())
				.registerTypeAdapter(ReplicationEvent.class, new ReplicationEventAdapter())
				.registerTypeHierarchyAdapter(Buffer.class, new SynchronizedBufferAdapter())
				.excludeFieldsWithModifiers(Modifier.STATIC,
						Modifier.TRANSIENT /* exclude static and transient fields */)
				.setDateFormat(java.text.DateFormat.FULL, java.text.DateFormat.FULL)
				.setPrettyPrinting()
				
				.create();

		return gson;
	}

	public static void light() {
		Logger.getLogger("com.google.gson").setLevel(Level.SEVERE);
		// Replaces the shared instance with one lacking the Identifiable, Entity and
		// ReplicationEvent adapters, so Identifiable objects are no longer reduced to an id.
		gson = new GsonBuilder()
				.registerTypeHierarchyAdapter(Map.class, new MapAdapter())
				.registerTypeAdapter(Object.class, new ObjectAdapter())
				.registerTypeHierarchyAdapter(List.class, new ListAdapter())
				.registerTypeHierarchyAdapter(Buffer.class, new SynchronizedBufferAdapter())
				.excludeFieldsWithModifiers(Modifier.STATIC,
						Modifier.TRANSIENT /* exclude static and transient fields */)
				.setDateFormat(java.text.DateFormat.FULL, java.text.DateFormat.FULL)
				.setPrettyPrinting()				
				.create();
	}

	public static String serialize(Object object) {
		Reflection.invokeMethods(object, OnSerialize.class);
		return gson().toJson(object);
	}

	public static String serialize(Object object, Class clazz) {
		Reflection.invokeMethods(object, OnSerialize.class);
		// The given class acts as the declared type and selects its adapter; for example,
		// Entity.class routes any object through EntityAdapter.
		return gson().toJson(object, clazz);
	}

	public static boolean isSerializable(FieldWrapper field) {
		return isSerializable(field.getField());
	}

	public static boolean isSerializable(Field field) {
		if (field.isAnnotationPresent(Transient.class)) {
			// if field marked as transient
			return false;
		}
		if (field.isAnnotationPresent(Exclude.class)) {
			// if field marked as excluded
			return false;
		}
		String name = field.getName();
		if ("serialVersionUID".equals(name)) {
			// if serial version UID
			return false;
		}
		if ("default_interceptor".equals(name)) {
			return false;
		}
		if ("handler".equals(name)) {
			return false;
		}
		if ("metaClass".equals(name)) {
			return false;
		}

		if ("classLoader".equals(name)) {
			return false;
		}

		if ("anonymousClass".equals(name)) {
			return false;
		}

		if (name.startsWith("$")) {
			return false;
		}

		if (name.startsWith("_")) {
			return false;
		}

		if (Modifier.isStatic(field.getModifiers())) {
			return false;
		}

		if (Modifier.isTransient(field.getModifiers())) {
			return false;
		}

		return true;
	}

	public static Map<String, Object> getFields(Object instance) {
		Map<String, Object> map = new HashMap();
		Reflection.getFields(instance.getClass()).stream().filter(SerializeUtils::isSerializable).forEach(fld -> {
			Object val = fld.get(instance);
			if (val == null) {
				return;
			}

			if (Identifiable.class.isAssignableFrom(fld.getType())) {
				// A reference is stored as its @Inline field's value, or else its @Id field's
				// value; an owner with id 42 gives "owner" → 42. The type must have one of the
				// two, or id.get fails.
				FieldWrapper id = Reflection.getField(fld.getType(), Inline.class);
				if (id == null) {
					id = Reflection.getField(fld.getType(), Id.class);
				}

				val = id.get(val);
				if (val != null) {
					map.put(fld.getName(), val);
				}
				return;
			}

			if (Enum.class.isAssignableFrom(fld.getType())) {
				map.put(fld.getName(), ((Enum) val).name());
				return;
			}

			if (val != null) {

				map.put(fld.getName(), val);
			}
		});

		return map;
	}

	/**
	 * Walks every field of the class, not only those isSerializable accepts, and copies same-named
	 * map values onto them.
	 */
	public static <T> T load(T instance, Map<String, Object> properties) {
		Class clz = instance.getClass();
		DbManager db = Kernel.get(DbManager.class);

		Reflection.getFields(clz).forEach(fld -> {
			Object val = properties.get(fld.getName());
			if (val == null) {
				return;
			}

			if (Identifiable.class.isAssignableFrom(fld.getType())) {
				if (properties.containsKey(fld.getName())) {
					// Resolved reference keys are removed from the caller's map; other keys stay.
					fld.set(instance, db.resolve(fld.getType(), val));
					properties.remove(fld.getName());
				}
			} else if (Enum.class.isAssignableFrom(fld.getType())) {
				val = EnumUtils.valueOf(fld.getType(), val.toString());
				fld.set(instance, val);
			} else {
				// ConvertUtils applies the registerConverters converters; for example, "on"
				// becomes true for a boolean field and "abc" becomes null for an Integer field.
				fld.set(instance, ConvertUtils.convert(val, fld.getType()));
			}
		});

		return instance;
	}

	public static JsonElement _serialize(Object o) {
		// Unlike serialize, this does not run @OnSerialize methods.
		return gson().toJsonTree(o);
	}

	public static <T> T deserialize(Class<T> clz, String msg) {
		T object = gson().fromJson(msg, clz);

		if (object instanceof Map) {
			Map map = (Map) object;
			unwrapTypes(map);
		}

		if (object != null) {
			Reflection.invokeMethods(object, OnDeserialize.class);
		}
		return object;
	}

	public static <T> T unwrap(Map map) {
		if (map.containsKey("clazz")) {
			Class clazz = Reflection.forName(map.get("clazz").toString());
			map.remove("clazz");
			// The remaining entries go back to JSON and are read as the named class. For example,
			// {"clazz":"a.Point","x":1} becomes a Point built from {"x":1}. Removing "clazz" first
			// mutates the caller's map.
			String json = SerializeUtils.serialize(map);
			return (T) SerializeUtils.deserialize(clazz, json);
		}

		if (map.containsKey("entity")) {
			Class clazz = Reflection.forName(map.get("entity").toString());
			// An "entity" marker must also carry an "id", which is used to load the object through
			// the class's DAO.
			String id = map.get("id").toString();
			return (T) Kernel.get(DbManager.class).getDao(clazz).get(id);
		}

		throw new IllegalArgumentException("Only objects implementing Identifiable or wrapped using TypeWrapper can be unwrapped");
	}

	public static boolean isWrapped(Object map) {
		return map instanceof Map && (((Map) map).containsKey("clazz") || ((Map) map).containsKey("entity"));
	}

	public static void unwrapTypes(Map map) {
		// entry.setValue leaves the map's structure unchanged, so the iteration stays valid.
		// Unwrapped nested maps are searched recursively, but values inside lists are not.
		Iterator<Map.Entry> iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = iter.next();
			if (isWrapped(entry.getValue())) {
				entry.setValue(unwrap((Map) entry.getValue()));
			} else if (entry.getValue() instanceof Map) {
				SerializeUtils.unwrapTypes((Map) entry.getValue());
			}
		}
	}
}
