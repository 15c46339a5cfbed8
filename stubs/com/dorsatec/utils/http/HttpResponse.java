/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/** The response to an HttpRequest. Close it to release the connection. */
public class HttpResponse {

	private final HttpURLConnection con;
	private final int status;

	HttpResponse(HttpURLConnection con, int status) {
		this.con = con;
		this.status = status;
	}

	/**
	 * Throws an unchecked exception carrying the status and the error body when the status is 400
	 * or higher; otherwise returns this.
	 */
	public HttpResponse maybeThrowError() {
		if (status < 400)
			return this;
		String text = "";
		try (InputStream in = con.getErrorStream()) {
			if (in != null)
				text = ": " + IOUtils.toString(in, StandardCharsets.UTF_8);
		} catch (IOException e) {
			text = ": " + e.getMessage();
		}
		throw new IllegalStateException("HTTP " + status + " " + con.getRequestMethod() + " " + con.getURL() + text);
	}

	/** Closes the response body, so the connection can be reused. */
	public void close() {
		try {
			IOUtils.closeQuietly(status < 400 ? con.getInputStream() : con.getErrorStream());
		} catch (IOException e) {
			con.disconnect();
		}
	}
}
