/*
 * Runs Items as a kernel service under /rest and calls it over HTTP through Http, to check the
 * kernel's JAX-RS providers. These cover JSON maps and beans, form and multipart bodies, raw
 * streams, HTML with a charset, and how runtime exceptions become responses. The post helper
 * requires status 200 and returns the body. The body is also the assertion message, so a failing
 * status shows what the server answered.
 */
package com.dorsatec.kernel.web;

import static org.junit.Assert.*;

import com.dorsatec.kernel.DbManagerStub;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.service.Service;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** JAX-RS resources of kernel services under /rest, with the kernel's providers. */
public class RestTest {

	/**
	 * Written as its name, e.g. "LARGE".
	 */
	public enum Kind { SMALL, LARGE }

	public static class Item {
		public String name;
		public int count;
		public Kind kind;
	}

	@Service
	@Path("items")
	public static class Items {
		@POST @Path("json") @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
		public Map<String, Object> json(Map<String, Object> in) {
			// The added key shows that the body passed through this method.
			in.put("seen", true);
			return in;
		}

		@POST @Path("bean") @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
		public Item bean(Item item) {
			// The request sends count as the string "2". It is loaded as int 2, so the answer is
			// 3.
			item.count++;
			return item;
		}

		@GET @Path("{name}") @Produces(MediaType.APPLICATION_JSON)
		public Item get(@PathParam("name") String name) {
			Item item = new Item();
			item.name = name;
			item.kind = Kind.LARGE;
			return item;
		}

		@POST @Path("form") @Consumes(MediaType.APPLICATION_FORM_URLENCODED) @Produces(MediaType.TEXT_PLAIN)
		public String form(MultivaluedMap<String, String> form) {
			// get returns every value and getFirst only the first, so "a=1&b=x+y&a=2" gives "[1,
			// 2] x y", with '+' decoded as a space.
			return form.get("a") + " " + form.getFirst("b");
		}

		@POST @Path("upload") @Consumes(MediaType.MULTIPART_FORM_DATA) @Produces(MediaType.TEXT_PLAIN)
		public String upload(Map<String, List<FileItem>> parts) {
			// Parts are keyed by field name, each with a list of items. The file item keeps its
			// filename.
			FileItem file = parts.get("file").get(0);
			return parts.get("note").get(0).getString() + "|" + file.getName() + "|" + file.getString();
		}

		@PUT @Path("raw") @Consumes(MediaType.APPLICATION_OCTET_STREAM) @Produces(MediaType.TEXT_PLAIN)
		public String raw(InputStream in) throws IOException {
			// Reads the whole stream and reports its length, e.g. 5000 zero bytes give "read
			// 5000".
			return "read " + IOUtils.toByteArray(in).length;
		}

		@GET @Path("page") @Produces(MediaType.TEXT_HTML)
		public String page() {
			// The non-ASCII é checks that the body is encoded as UTF-8 and that the content type
			// declares it.
			return "<p>caf\u00e9</p>";
		}

		@GET @Path("fail")
		public String fail() {
			// With no error handler bound this gives 500 with body "boom", and with the handler
			// bound 409.
			throw new IllegalStateException("boom");
		}
	}

	@BeforeClass
	public static void start() throws IOException {
		Http.start("com.dorsatec.kernel.web", new Class[]{Items.class});
	}

	@AfterClass
	public static void stop() {
		Http.stop();
	}

	private static String post(String path, String type, String body) {
		// The body is sent as UTF-8.
		HttpURLConnection c = Http.call("POST", path, type, body.getBytes(StandardCharsets.UTF_8));
		// Read before the status check, so the message holds the server's answer.
		String text = Http.text(c);
		assertEquals(text, 200, Http.code(c));
		return text;
	}

	@Test
	public void jsonInAndOut() {
		JSONObject out = new JSONObject(post("/rest/items/json", "application/json", "{\"a\":1,\"b\":[\"x\"]}"));
		assertEquals(1, out.getInt("a"));
		assertEquals("x", out.getJSONArray("b").get(0));
		assertTrue(out.getBoolean("seen"));

		HttpURLConnection c = Http.get("/rest/items/widget");
		assertEquals(200, Http.code(c));
		assertTrue(c.getContentType().startsWith("application/json"));
		JSONObject item = new JSONObject(Http.text(c));
		assertEquals("widget", item.getString("name"));
		assertEquals("LARGE", item.getString("kind"));
		// Malformed JSON must give an error status of at least 400 rather than reach the method.
		assertTrue(Http.code(Http.call("POST", "/rest/items/json", "application/json", "{not json".getBytes())) >= 400);
	}

	/**
	 * A bean body is loaded by SerializeUtils.load, which looks up the DbManager: a node without
	 * the db role binds DbManagerStub for it.
	 */
	@Test
	public void beanBody() {
		// Bound before the request, so the load made while reading the body finds it.
		Kernel.bind(DbManager.class).toSingleton(new DbManagerStub());
		JSONObject out = new JSONObject(post("/rest/items/bean", "application/json", "{\"name\":\"w\",\"count\":\"2\",\"kind\":\"SMALL\"}"));
		assertEquals("w", out.getString("name"));
		assertEquals(3, out.getInt("count"));
		assertEquals("SMALL", out.getString("kind"));
	}

	@Test
	public void formMultipartStreamAndHtml() {
		assertEquals("[1, 2] x y", post("/rest/items/form", "application/x-www-form-urlencoded", "a=1&b=x+y&a=2"));

		// Two parts separated by the XB boundary with CRLF line ends. The closing "--XB--" ends
		// the body.
		String multipart = "--XB\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhello\r\n"
				+ "--XB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nfile body\r\n--XB--\r\n";
		assertEquals("hello|a.txt|file body", post("/rest/items/upload", "multipart/form-data; boundary=XB", multipart));

		HttpURLConnection c = Http.call("PUT", "/rest/items/raw", "application/octet-stream", new byte[5000]);
		assertEquals("read 5000", Http.text(c));

		c = Http.get("/rest/items/page");
		// Spaces and case are removed, so "text/html; charset=UTF-8" and "text/html;charset=utf-8"
		// compare equal.
		assertEquals("text/html;charset=utf-8", c.getContentType().replace(" ", "").toLowerCase());
		assertEquals("<p>caf\u00e9</p>", Http.text(c));
	}

	/** Without a WebErrorHandler a runtime exception is a 500 with its message; with one, the handler answers. */
	@Test
	public void runtimeExceptionsAreMapped() {
		HttpURLConnection c = Http.get("/rest/items/fail");
		assertEquals(500, Http.code(c));
		assertEquals("boom", Http.text(c));

		// For a resource's exception, the Response-returning method answers, which the 409 below
		// shows. The servlet variant does nothing here.
		Kernel.bind(WebErrorHandler.class).toSingleton(new WebErrorHandler() {
			public Response handle(RuntimeException e) {
				return Response.status(409).entity("handled " + e.getMessage()).build();
			}

			public void handle(Exception e, HttpServletResponse resp, HttpServletRequest req) {
			}
		});
		c = Http.get("/rest/items/fail");
		assertEquals(409, Http.code(c));
		assertEquals("handled boom", Http.text(c));
	}
}
