package com.dorsatec.kernel.web;

import com.dorsatec.kernel.Kernel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/** Starts the kernel with the web server on a free loopback port and talks HTTP to it. */
public class Http {

	public static String base;

	static final String NO_LEVELDB = "com.dorsatec.kernel.messaging.dispatchers.persistence.LevelDBMessagePersister.disable";

	/** Starts the kernel on a free port with no database role or message store; props are name, value pairs. */
	public static void start(String pkg, Class[] classes, String... props) throws IOException {
		int port = freePort();
		System.setProperty("http.port", "" + port);
		System.setProperty("http.hostname", "127.0.0.1");
		System.setProperty("startup.roles", "-db");
		System.setProperty(NO_LEVELDB, "true");
		for (int i = 0; i < props.length; i += 2) {
			System.setProperty(props[i], props[i + 1]);
		}
		base = "http://127.0.0.1:" + port;
		Kernel.instance().start(pkg, classes);
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Stops the kernel and clears the properties start set. */
	public static void stop(String... props) {
		Kernel.instance().stop();
		for (String p : new String[]{"http.port", "http.hostname", "startup.roles", NO_LEVELDB}) {
			System.clearProperty(p);
		}
		for (int i = 0; i < props.length; i += 2) {
			System.clearProperty(props[i]);
		}
	}

	/** Sends a request without following redirects; headers are name, value pairs. */
	public static HttpURLConnection call(String method, String path, String contentType, byte[] body, String... headers) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : base + path).openConnection();
			c.setInstanceFollowRedirects(false);
			c.setRequestMethod(method);
			for (int i = 0; i < headers.length; i += 2) {
				c.setRequestProperty(headers[i], headers[i + 1]);
			}
			if (body != null) {
				c.setRequestProperty("Content-Type", contentType);
				c.setDoOutput(true);
				try (OutputStream out = c.getOutputStream()) {
					out.write(body);
				}
			}
			c.getResponseCode();
			return c;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static HttpURLConnection get(String path, String... headers) {
		return call("GET", path, null, null, headers);
	}

	public static int code(HttpURLConnection c) {
		try {
			return c.getResponseCode();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The response body as UTF-8 text, of an error response too. */
	public static String text(HttpURLConnection c) {
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
