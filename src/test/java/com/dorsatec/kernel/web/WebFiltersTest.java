/*
 * Starts the server once with an Echo servlet and properties that switch on the built-in filters,
 * then checks each from the client side. These are path redirects including mobile ones, CORS
 * headers and OPTIONS answers, error handling, per-path rate limits, and forwarding by host name.
 * Echo answers with the method and URI, so a test sees which path a filter passed on.
 */
package com.dorsatec.kernel.web;

import static org.junit.Assert.*;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.service.HandledError;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The built-in filters: redirect, request (CORS, OPTIONS), error, rate limit and sub-domain. */
public class WebFiltersTest {

	@WebServlet("/echo/*")
	public static class Echo extends HttpServlet {
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// Marks the error as handled for this thread and writes its own 418 answer. It still
			// throws below, so the error filter must leave that answer alone.
			if (req.getRequestURI().endsWith("/handled")) {
				Kernel.bind(HandledError.class).toThreadLocal(new HandledError());
				resp.setStatus(418);
				resp.getWriter().print("own answer");
			}
			if (req.getRequestURI().endsWith("/boom") || req.getRequestURI().endsWith("/handled")) {
				throw new IllegalStateException("boom");
			}
			resp.getWriter().print(req.getMethod() + " " + req.getRequestURI());
		}
	}

	/**
	 * Name, value pairs: two redirects, CORS, and a global limit of 1000 with thresholds of 2 and
	 * 3 for two path prefixes. cname.localhost maps the host localhost to echo/site.
	 */
	static final String[] PROPS = {"web.redirect./old", "/echo/new", "web.redirect.mobile/old", "/echo/mobile",
			"allow.cors", "true", "ratelimit.enable", "true", "ratelimit.threshold", "1000",
			"ratelimit.threshold.threshold./echo/limited", "2", "ratelimit.threshold.threshold./echo/limited/more", "3",
			"cname.localhost", "echo/site"};

	@BeforeClass
	public static void start() throws IOException {
		Http.start("com.dorsatec.kernel.web", new Class[]{Echo.class}, PROPS);
	}

	@AfterClass
	public static void stop() {
		Http.stop(PROPS);
	}

	/** web.redirect.<path> redirects that exact path, web.redirect.mobile<path> mobile clients only. */
	@Test
	public void redirects() {
		HttpURLConnection c = Http.get("/old");
		assertEquals(302, Http.code(c));
		assertEquals(Http.base + "/echo/new", c.getHeaderField("Location"));
		// The Android user agent counts as mobile, so it gets the mobile target.
		assertEquals(Http.base + "/echo/mobile", Http.get("/old", "User-Agent", "Mozilla/5.0 (Linux; Android 13)").getHeaderField("Location"));
		// Only the exact path is redirected. /old/more passes through and finds no servlet.
		assertEquals(404, Http.code(Http.get("/old/more")));
	}

	/** allow.cors adds the CORS headers; OPTIONS is answered by the filter without reaching the servlet. */
	@Test
	public void corsAndOptions() {
		HttpURLConnection c = Http.get("/echo/x");
		assertEquals("*", c.getHeaderField("Access-Control-Allow-Origin"));
		assertEquals("GET /echo/x", Http.text(c));

		c = Http.call("OPTIONS", "/echo/x", null, null);
		assertEquals(200, Http.code(c));
		assertEquals("*", c.getHeaderField("Access-Control-Allow-Methods"));
		// Echo would print "OPTIONS /echo/x", so an empty body shows that the filter answered
		// alone.
		assertEquals("", Http.text(c));
	}

	/** A servlet's exception becomes a bare 500, or whatever the WebErrorHandler writes, unless marked handled. */
	@Test
	public void errors() {
		HttpURLConnection c = Http.get("/echo/boom");
		assertEquals(500, Http.code(c));
		// Without a handler, the body is empty.
		assertEquals("", Http.text(c));
		c = Http.get("/echo/handled");
		assertEquals(418, Http.code(c));
		assertEquals("own answer", Http.text(c));

		// For a servlet's exception, the method taking the response writes the answer. The
		// Response-returning method returns null.
		Kernel.bind(WebErrorHandler.class).toSingleton(new WebErrorHandler() {
			public Response handle(RuntimeException e) {
				return null;
			}

			public void handle(Exception e, HttpServletResponse resp, HttpServletRequest req) throws IOException {
				resp.setStatus(409);
				resp.getWriter().print("handled " + e.getMessage() + " " + req.getRequestURI());
			}
		});
		c = Http.get("/echo/boom");
		assertEquals(409, Http.code(c));
		assertEquals("handled boom /echo/boom", Http.text(c));
	}

	/** Each client may make threshold requests per timeframe, under the longest configured path prefix. */
	@Test
	public void rateLimit() {
		// /echo/limited allows 2, so the third request is refused, even for another path under the
		// same prefix.
		for (int i = 0; i < 2; i++) {
			assertEquals(200, Http.code(Http.get("/echo/limited/a")));
		}
		assertEquals(429, Http.code(Http.get("/echo/limited/b")));
		// The longer prefix /echo/limited/more wins with its threshold of 3, so the fourth request
		// gets 429.
		for (int i = 0; i < 3; i++) {
			assertEquals(200, Http.code(Http.get("/echo/limited/more/a")));
		}
		assertEquals(429, Http.code(Http.get("/echo/limited/more/a")));
		// No prefix matches, so the global threshold of 1000 applies.
		assertEquals(200, Http.code(Http.get("/echo/other")));
		// A different forwarded address counts as another client with its own allowance.
		assertEquals(200, Http.code(Http.get("/echo/limited/a", "X-Forwarded-For", "10.1.2.3")));
	}

	/** A request for a host named by cname.<host> is forwarded under that path. */
	@Test
	public void subDomains() {
		// The same server, reached through the host name localhost.
		String local = Http.base.replace("127.0.0.1", "localhost");
		// /docs/a under localhost reaches Echo as /echo/site/docs/a.
		assertEquals("GET /echo/site/docs/a", Http.text(Http.get(local + "/docs/a")));
		// The root becomes /echo/site without a trailing slash.
		assertEquals("GET /echo/site", Http.text(Http.get(local + "/")));
		assertEquals("GET /echo/docs", Http.text(Http.get("/echo/docs")));
	}
}
