/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/** User-Agent header checks. */
public class UserAgent {

	private static final Pattern MOBILE = Pattern.compile(
			"Mobi|Android|iPhone|iPad|iPod|BlackBerry|BB10|IEMobile|Windows Phone|Opera Mini|Opera Mobi|webOS|Kindle|Silk",
			Pattern.CASE_INSENSITIVE);

	private UserAgent() {
	}

	/** Whether the User-Agent text (may be null) is that of a phone or tablet browser. */
	public static boolean isMobile(String userAgent) {
		return userAgent != null && MOBILE.matcher(userAgent).find();
	}

	/** Whether the request comes from a phone or tablet browser, by its User-Agent header. */
	public static boolean isMobile(HttpServletRequest request) {
		return isMobile(request.getHeader("User-Agent"));
	}
}
