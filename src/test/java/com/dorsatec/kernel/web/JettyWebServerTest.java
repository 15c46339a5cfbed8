/*
 * Starts the kernel's web server once for the class through Http, with a servlet, four filters and
 * two JAX-RS resources, and records session create and destroy events from the message bus. The
 * Echo servlet prints several values separated by "|". These are the filter order kept in a
 * request attribute, whether the kernel's bound request is the current one, the host URL, and the
 * login and main pages, so one response checks several things. The tests share the one server and
 * the EVENTS list. They cover sessions and URLs, filter order and roles, marker filters, web app
 * deployment and mobile pages.
 */
package com.dorsatec.kernel.web;

import static org.junit.Assert.*;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.messaging.Message;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.messaging.MessageListener;
import com.dorsatec.kernel.service.Service;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server, its sessions, servlets and filters, web apps and pages. */
public class JettyWebServerTest {

	/**
	 * The sync listener adds to this list on a server thread while the test thread reads it, so
	 * access is synchronized.
	 */
	static final List<Object> EVENTS = Collections.synchronizedList(new ArrayList<>());

	@WebServlet("/echo/*")
	public static class Echo extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// Creating a session publishes Session.create.
			if (req.getParameter("session") != null) {
				req.getSession(true);
			}
			if (req.getParameter("invalidate") != null) {
				// The test sends the session cookie, so this invalidates that session and
				// publishes Session.destroy.
				req.getSession().invalidate();
			}
			Pages pages = Kernel.get(Pages.class);
			resp.getWriter().print(req.getAttribute("order") + "|" + (Kernel.safeGet(HttpServletRequest.class) == req) + "|"
					+ Kernel.get(WebServer.class).getHostUrl() + "|" + pages.getLoginPage() + "|" + pages.getMainPage());
		}
	}

	/**
	 * Each subclass adds its simple name to a per-request "order" list, which the first filter to
	 * run creates. It also adds an X-Filter header, so responses not written by Echo still show
	 * which filters ran.
	 */
	public static abstract class Tag implements Filter {
		public void init(FilterConfig config) {
		}

		public void destroy() {
		}

		public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
			List<String> order = (List<String>) req.getAttribute("order");
			if (order == null) {
				req.setAttribute("order", order = new ArrayList<>());
			}
			order.add(getClass().getSimpleName());
			((HttpServletResponse) resp).addHeader("X-Filter", getClass().getSimpleName());
			chain.doFilter(req, resp);
		}
	}

	/**
	 * Runs after Early (priority 10) even though it is listed first in the start call.
	 */
	@WebFilter(priority = 50)
	public static class Late extends Tag {
	}

	@WebFilter(priority = 10)
	public static class Early extends Tag {
	}

	/**
	 * PROPS disables the offline role with "-offline", so this filter never runs.
	 */
	@WebFilter(role = "offline")
	public static class Offline extends Tag {
	}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface Audited {
	}

	/**
	 * Bound to the Audited marker, so it filters only resources that carry it.
	 */
	@WebFilter(Audited.class)
	public static class Audit extends Tag {
	}

	@Service @Path("audited") @Audited
	public static class AuditedResource {
		@GET
		public String get() {
			return "audited";
		}
	}

	@Service @Path("plain")
	public static class PlainResource {
		@GET
		public String get() {
			return "plain";
		}
	}

	/**
	 * Left out of the start call, so markerFilters can register it while the server runs.
	 */
	@Service @Path("added") @Audited
	public static class AddedResource {
		@GET
		public String get() {
			return "added";
		}
	}

	/**
	 * Name, value pairs. Passing the same array to stop clears these properties again. web.example
	 * becomes the public host.
	 */
	static final String[] PROPS = {"startup.roles", "-db,-offline", "http.hostname", "web.example",
			"web.login.page", "/login.html"};

	@BeforeClass
	public static void start() throws IOException {
		Http.start("com.dorsatec.kernel.web", new Class[]{Echo.class, Late.class, Early.class, Offline.class, Audit.class,
				AuditedResource.class, PlainResource.class}, PROPS);
		MessageListener<Message> listener = m -> EVENTS.add(m.getValue());
		// Two topics separated by a comma. The create event's value is the session id, and the
		// destroy event's value is a map holding "id".
		Kernel.get(MessageBus.class).addSyncListener("Session.create,Session.destroy", listener);
	}

	@AfterClass
	public static void stop() {
		Http.stop(PROPS);
	}

	@Test
	public void sessionsAndUrls() {
		WebServer web = Kernel.get(WebServer.class);
		// Keeps the colon, e.g. ":51234", so it can be appended to a host name.
		String port = Http.base.substring(Http.base.lastIndexOf(':'));
		// Outside a request, both URLs use the configured host name.
		assertEquals("http://web.example" + port, web.getPublicUrl());
		assertEquals("http://web.example" + port, web.getHostUrl());

		// inside a request the host URL is the one the client used
		HttpURLConnection c = Http.get("/echo/x?session");
		assertTrue(Http.text(c).contains("|http://127.0.0.1" + port + "|"));
		// Keeps only the name=value part before the first ';'.
		String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		// The first Session.create event carries the new session's id as its value.
		String id = (String) EVENTS.get(0);
		assertTrue(cookie.startsWith("JSESSIONID=" + id));
		assertEquals(id, web.getSession(id).getId());
		assertEquals(1, web.getSessionCount());

		Http.get("/echo/x?invalidate", "Cookie", cookie);
		assertEquals(id, ((Map) EVENTS.get(1)).get("id"));
		// Once invalidated, the session can no longer be looked up.
		assertNull(web.getSession(id));
	}

	/** Filters run by ascending priority, those of a role not enabled not at all; the request is bound to the thread. */
	@Test
	public void servletsAndFilters() {
		// Offline is absent because its role is off, and Audit because Echo carries no marker.
		// "true" shows that the request is bound to the handling thread.
		assertTrue(Http.text(Http.get("/echo/x")).startsWith("[Early, Late]|true|"));
	}

	/** A filter bound to a marker annotation filters the resources carrying it, also one registered later. */
	@Test
	public void markerFilters() {
		// get("X-Filter") lists every value of the header. For plain, Early and Late still add
		// theirs, so the list exists but lacks Audit.
		assertTrue(Http.get("/rest/audited").getHeaderFields().get("X-Filter").contains("Audit"));
		assertFalse(Http.get("/rest/plain").getHeaderFields().get("X-Filter").contains("Audit"));

		// The service is registered with the kernel first, then exposed as a resource, and the
		// marker filter still applies to it.
		Kernel.instance().registerService(AddedResource.class);
		Kernel.get(WebServer.class).registerResource(AddedResource.class);
		HttpURLConnection c = Http.get("/rest/added");
		assertEquals("added", Http.text(c));
		assertTrue(c.getHeaderFields().get("X-Filter").contains("Audit"));
	}

	@Test
	public void deployWebApp() throws IOException {
		// Relative to the working directory, and deleted in finally.
		File dir = new File("webapp-test");
		FileUtils.write(new File(dir, "index.html"), "static page", "UTF-8");
		try {
			// Files in the directory are then served under /app.
			Kernel.get(WebServer.class).deployWebApp("app", dir.getAbsolutePath());
			assertEquals("static page", Http.text(Http.get("/app/index.html")));
		} finally {
			FileUtils.deleteQuietly(dir);
		}
	}

	/** Mobile clients get the mobile pages in place of the configured login and main pages. */
	@Test
	public void pages() {
		String mobile = Http.text(Http.get("/echo/x", "User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0)"));
		// The iPhone user agent marks a mobile client, so the pages differ from the configured
		// /login.html.
		assertTrue(mobile, mobile.endsWith("|/web/EgisUI/login.html|/web/portal"));
	}
}
