/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A fluent HTTP request over HttpURLConnection, e.g.
 * {@code HttpRequest.put(url, json).header("API_KEY", key).execute()}. I/O errors are thrown as
 * UncheckedIOException.
 */
public class HttpRequest {

	private static final int CONNECT_TIMEOUT = 30 * 1000;
	private static final int READ_TIMEOUT = 120 * 1000;

	private final String method;
	private final String url;
	private final String body;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	private HttpRequest(String method, String url, String body) {
		this.method = method;
		this.url = url;
		this.body = body;
	}

	/** A PUT of body (sent as UTF-8; Content-Type application/json unless a header sets one). */
	public static HttpRequest put(String url, String body) {
		return new HttpRequest("PUT", url, body);
	}

	/** Adds a request header; a null value leaves the header out. */
	public HttpRequest header(String name, String value) {
		if (value != null)
			headers.put(name, value);
		return this;
	}

	/** Sends the request and returns the response, whatever its status. */
	public HttpResponse execute() {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(CONNECT_TIMEOUT);
			con.setReadTimeout(READ_TIMEOUT);
			con.setRequestMethod(method);
			if (headers.keySet().stream().noneMatch("Content-Type"::equalsIgnoreCase))
				con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			for (Map.Entry<String, String> header : headers.entrySet())
				con.setRequestProperty(header.getKey(), header.getValue());
			if (body != null) {
				byte[] data = body.getBytes(StandardCharsets.UTF_8);
				con.setDoOutput(true);
				con.setFixedLengthStreamingMode(data.length);
				try (OutputStream out = con.getOutputStream()) {
					out.write(data);
				}
			}
			return new HttpResponse(con, con.getResponseCode());
		} catch (IOException e) {
			throw new UncheckedIOException(method + " " + url + " failed: " + e.getMessage(), e);
		}
	}
}
