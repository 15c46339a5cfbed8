/*
 * Marshals objects to JSON text through MarshallFactory and parses the text back with org.json to
 * check each field. One test writes an Order inside a list and covers strings with quotes,
 * numbers, enums, dates, lists, maps, nulls, excluded fields, a field read through its getter and
 * the per-field @Inline choice. The other turns inlining off in the context and checks how a chain
 * of parent Nodes, and two types that refer to each other, are written. Each test builds its own
 * MarshallContext, so the tests share no state.
 */
package com.dorsatec.kernel.marshall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorsatec.kernel.marshal.Exclude;
import com.dorsatec.kernel.marshal.Inline;
import com.dorsatec.kernel.marshal.MarshallContext;
import com.dorsatec.utils.DateUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Objects to JSON text with MarshallFactory. */
public class MarshallTest {

	public enum Status { OPEN, SHIPPED }

	public static class Customer {
		@Inline public String name;
		public String city = "Oslo";
		Customer(String name) { this.name = name; }
	}

	public static class Order {
		/**
		 * The embedded quotes check that the marshalled text escapes them, because the value must
		 * parse back to the same string.
		 */
		public String id = "o-1 \"quoted\"";
		public int qty = 2;
		/**
		 * The expected text is computed by DateUtils.getDateTime on the same Date, so the
		 * assertion holds whatever format and zone it uses.
		 */
		public Date created = new Date(0);
		public Status status = Status.SHIPPED;
		/**
		 * The list has mixed element types, and the Long 3L must come back as the plain JSON
		 * number 3.
		 */
		public List<Object> lines = List.of("a", 3L);
		public Map<String, Object> extra = Map.of("k", 1);
		/**
		 * This field is left null, and the test expects no key for it at all rather than a JSON
		 * null.
		 */
		public String none;
		@Exclude public String secret = "s";
		/**
		 * These fields are private: note is expected through its public getter, and hidden, which
		 * has no getter, must not appear.
		 */
		private String note = "by getter";
		private String hidden = "no getter";
		public Customer customer = new Customer("Ann");
		@Inline(false) public Customer billing = new Customer("Bob");
		public String getNote() { return note; }
	}

	@Test
	public void marshallsBeans() {
		// in a list, as a nested value, an Order is inline by default
		JSONArray array = new JSONArray(MarshallFactory.marshall(List.of(new Order()), new MarshallContext()));
		JSONObject order = array.getJSONObject(0);
		assertEquals("o-1 \"quoted\"", order.get("id"));
		assertEquals(2, order.get("qty"));
		assertEquals("SHIPPED", order.get("status"));
		assertEquals("[\"a\",3]", order.get("lines").toString());
		assertEquals("{\"k\":1}", order.get("extra").toString());
		assertEquals("by getter", order.get("note"));
		assertFalse(order.has("none") || order.has("secret") || order.has("hidden"));
		// @Inline field: the customer is written as its name, unless the field says @Inline(false)
		assertEquals("Ann", order.get("customer"));
		assertEquals("Bob", order.getJSONObject("billing").get("name"));
		assertEquals("Oslo", order.getJSONObject("billing").get("city"));
		assertEquals(DateUtils.getDateTime(new Date(0)), order.get("created"));
	}

	/**
	 * Each Node points at its parent, so the chain child, parent, root nests one level per link.
	 */
	public static class Node {
		public String name;
		public Node parent;
		Node(String name, Node parent) { this.name = name; this.parent = parent; }
	}

	@Test
	public void selfReferencesAreWrittenInlineOnly() {
		MarshallContext ctx = new MarshallContext();
		// With inlining off in the context, the nested parent Node, of the same type as the top
		// object, is expected as an empty object rather than its own fields and parent.
		ctx.setInline(false);
		Node child = new Node("child", new Node("parent", new Node("root", null)));
		JSONObject json = new JSONObject(MarshallFactory.marshall(child, ctx));
		assertEquals("child", json.get("name"));
		assertTrue(json.getJSONObject("parent").isEmpty());

		// two types that refer to each other
		Team team = new Team();
		team.captain = new Player();
		// Team holds a Player and Player holds a Team. With the same context, the captain is of a
		// different type than the top object and is still expected with its name.
		json = new JSONObject(MarshallFactory.marshall(team, ctx));
		assertEquals("Ann", json.getJSONObject("captain").get("name"));
	}

	public static class Team { public String name = "blue"; public Player captain; }
	public static class Player { public String name = "Ann"; public Team team; }
}
