/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.http;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** Servlet request helpers. */
public class HttpUtils {

	private HttpUtils() {
	}

	/** The request parameters, each with its first value. */
	public static Map<String, String> getParamMap(HttpServletRequest request) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			params.put(name, request.getParameter(name));
		}
		return params;
	}

	/**
	 * The client's address: the first (originating) address of an X-Forwarded-For header set by a
	 * proxy, else the address of the connection.
	 */
	public static String getRemoteAddress(HttpServletRequest request) {
		String forwarded = request.getHeader("X-Forwarded-For");
		if (forwarded != null && !forwarded.trim().isEmpty())
			return forwarded.split(",")[0].trim();
		return request.getRemoteAddr();
	}
}
