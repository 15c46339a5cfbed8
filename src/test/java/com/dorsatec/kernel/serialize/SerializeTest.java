/*
 * Checks that SerializeUtils carries values through JSON without losing their Java types. It
 * covers maps mixing ints, longs, doubles, booleans, dates, enums, lists and nested maps, and a
 * bean with serialize and deserialize hooks. It also covers a map entry that names its class, and
 * an entity whose transient and mapped-by fields are left out. Each test compares the value before
 * and after the round trip.
 */
package com.dorsatec.kernel.serialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dorsatec.utils.OnDeserialize;
import com.dorsatec.utils.OnSerialize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.ManyToMany;
import javax.persistence.Transient;

import org.junit.Test;

/** Typed JSON round trip with SerializeUtils. */
public class SerializeTest {
	public enum Kind { SMALL, LARGE }

	/** Gson writes dates in full text form, to the second. */
	static final Date DATE = new Date(1_700_000_000_000L);

	public static class Bean {
		public String name;
		public List<Object> items;
		/**
		 * Transient, so it is not written. A value of 1 after one read shows that afterRead ran
		 * exactly once.
		 */
		public transient int loaded;
		/**
		 * Runs before writing, so " padded " is stored as "padded". It needs name to be non-null.
		 */
		@OnSerialize public void beforeWrite() { name = name.trim(); }
		@OnDeserialize public void afterRead() { loaded++; }
	}

	@Test
	public void roundTripKeepsTypes() {
		Map<String, Object> map = new HashMap<>();
		map.put("text", "x");
		map.put("int", 3);
		map.put("long", 4L);
		map.put("double", 2.5);
		map.put("flag", true);
		map.put("date", DATE);
		map.put("kind", Kind.LARGE);
		// Integer 1 and Long 3L must come back in their own classes, since Integer 1 does not
		// equal Long 1.
		map.put("list", new ArrayList<>(List.of(1, "two", 3L, DATE)));
		map.put("nested", new HashMap<>(Map.of("n", 5L)));
		// Map equality holds only if each value comes back with the same class and value.
		assertEquals(map, SerializeUtils.deserialize(Map.class, SerializeUtils.serialize(map)));
		// A JSON null keeps its key with a null value.
		assertEquals(Collections.singletonMap("none", null), SerializeUtils.deserialize(Map.class, "{\"none\": null}"));
		assertEquals(List.of(1, 2L, "three"), SerializeUtils.deserialize(List.class, SerializeUtils.serialize(List.of(1, 2L, "three"))));

		Bean bean = new Bean();
		bean.name = " padded ";
		bean.items = new ArrayList<>(List.of(7L, "s"));
		Bean back = SerializeUtils.deserialize(Bean.class, SerializeUtils.serialize(bean));
		assertEquals("padded", back.name);
		assertEquals(bean.items, back.items);
		assertEquals(1, back.loaded);

		// a map naming its class under "clazz" comes back as that class
		Map wrapped = SerializeUtils.deserialize(Map.class, "{\"b\": {\"clazz\": \"" + Bean.class.getName() + "\", \"name\": \"w\"}}");
		// The cast succeeds only if the inner map was turned into a Bean.
		assertEquals("w", ((Bean) wrapped.get("b")).name);
	}

	/**
	 * Fully qualified because Entity on its own names the serialize package's class used in
	 * entityRoundTrip.
	 */
	@javax.persistence.Entity
	public static class Part {
		public Long id = 5L;
		public String name = "bolt";
		public int count = 12;
		/**
		 * 123 ms past a whole second. Since made is compared after the round trip, the entity path
		 * keeps milliseconds.
		 */
		public Date made = new Date(1_700_000_000_123L);
		public Kind kind = Kind.SMALL;
		public Map<String, Object> attrs = new HashMap<>(Map.of("size", 8L, "unit", "mm"));
		/**
		 * Must not appear in the JSON.
		 */
		@Transient public String cached = "not sent";
		@ManyToMany public Set<String> tags = new HashSet<>(Set.of("m8", "steel"));
		/**
		 * A mapped-by relation is left out, while the owning tags relation above is kept.
		 */
		@ManyToMany(mappedBy = "parts") public List<Object> kits = new ArrayList<>(List.of("kit"));
	}

	@Test
	public void entityRoundTrip() {
		Part sent = new Part();
		// Added after construction, so the check covers the set's current three values, not just
		// its initial contents.
		sent.tags.add("zinc");
		String json = SerializeUtils.serialize(sent, Entity.class);
		// The JSON is the assertion message, so a failure shows what was written.
		assertFalse(json, json.contains("cached") || json.contains("kits"));
		// Deserializing as Entity returns a wrapper whose object field holds the rebuilt Part.
		Part part = (Part) SerializeUtils.deserialize(Entity.class, json).object;
		// The sent fields are compared as two lists in one assertion. cached and kits are left out
		// because they are not sent.
		assertEquals(List.of(sent.id, sent.name, sent.count, sent.made, sent.kind, sent.attrs, sent.tags),
				List.of(part.id, part.name, part.count, part.made, part.kind, part.attrs, part.tags));
	}
}
