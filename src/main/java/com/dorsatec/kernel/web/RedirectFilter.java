/*
 * Sends a redirect for any request whose URI has a target registered from the web.redirect. system
 * properties; other requests pass down the chain. An entry keyed "mobile" plus the path is
 * preferred when the User-Agent header is mobile.
 */
package com.dorsatec.kernel.web;

import com.dorsatec.utils.UserAgent;
import com.dorsatec.utils.Utils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Redirects request paths configured as {@literal web.redirect.<path>=<target>}. A path prefixed
 * with "mobile" is used instead for mobile user agents when configured.
 */
@WebFilter(priority = -1)
public class RedirectFilter implements Filter {

	private static final Logger log = LoggerFactory.getLogger(RedirectFilter.class);

	/**
	 * Filled once in init and only read afterwards.
	 */
	private Map<String, String> redirects = new ConcurrentHashMap<>();

	@Override
	public void init(FilterConfig config) throws ServletException {
		Map<String, String> map = Utils.subMap("web.redirect.", System.getProperties());
		for (String path : map.keySet()) {
			String redirect = map.get(path);
			log.info("Registering redirect {} -> {}", path, redirect);

			redirects.put(path, redirect);
		}
	}

	/**
	 * Redirects the request if a redirect is registered for its path.
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;

		String path = req.getRequestURI();
		// Example: for URI "/app" with an entry "mobile/app", a mobile agent switches to that key
		// and gets its target. A desktop agent keeps "/app" and falls through to the chain if that
		// key is absent.
		if (redirects.containsKey("mobile" + path)) {
			String agent = req.getHeader("User-Agent");
			if (UserAgent.isMobile(agent)) { path = "mobile" + path; }
		}
		
		// Exact match only, with no prefix matching; the query string is not part of
		// getRequestURI, so it never affects the lookup.
		if (redirects.containsKey(path)) {
			resp.sendRedirect(redirects.get(path));
		} else {
			// chain the filter
			chain.doFilter(request, response);
		}
	}

	@Override
	public void destroy() {
	}
}
