package com.dorsatec.kernel.web;

import com.dorsatec.utils.Utils;
import com.dorsatec.utils.http.HttpUtils;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter used to provide basic Rate Limiting for specific IP addresses and paths. You can limit
 * number of connections with unique IP and UA or just the IPs. Simple memory cache is used and
 * limited timeframe. Any URL paths [prefix] starting with any configuration in the Excluded URLs
 * list are excluded from Rate Limiting. Each path prefix number of connection threshold
 * is build as: ratelimit.threshold.threshold.[url_prefix] If it's not configured the generic threshold is
 * used. ratelimit.enable - if to enable the filter or not [true/false]. - default is false.
 * ratelimit.timeframe - number of allowed connection per x secs - default 180 ratelimit.threshold -
 * generic allowed connections - defaults to 100 ratelimit.group - how to group the connections by -
 * by ip or [ip+ua] - default is by ip
 */
@WebFilter(role = "papertrail")
public class RateLimitFilter implements Filter {

	/**
	 * Requests whose URI starts with one of these prefixes bypass the limit.
	 */
	private static final String[] EXCLUDE_URLS = {"/web", "/update/get"};

	private int baseThreshold;
	private SortedMap<String, Integer> urlThresholds;
	private int timeframe;
	private String groupBy = "ip";	// either ip+ua OR ip

	private boolean enabled = false;

	/**
	 * Request count per bucket. Entries expire timeframe seconds after they are created. For
	 * example, with threshold 100 and timeframe 180, the 101st request from one IP within 180 s of
	 * its first gets 429.
	 */
	private Cache<String, AtomicInteger> requests;

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		if (!enabled || isExcludedUrl((HttpServletRequest) servletRequest)) {
			filterChain.doFilter(servletRequest, servletResponse);
			return;
		}

		try {
			String thresholdBucket = getRequestThreshold((HttpServletRequest) servletRequest);
			String bucket = getRequestBucket(servletRequest, thresholdBucket);

			// A matched prefix always has an entry in urlThresholds, so unboxing never sees null
			// here.
			int threshold = (thresholdBucket == null) ? baseThreshold : urlThresholds.get(thresholdBucket);
			// The counter is created on the first request only. Later increments do not rewrite
			// the entry, so its expiry stays tied to that first request.
			int currentRate = requests.get(bucket, () -> new AtomicInteger(0)).incrementAndGet();
			if (currentRate <= threshold) {
				// all is fine
				filterChain.doFilter(servletRequest, servletResponse);
			} else {
				// limit exceeded
				((HttpServletResponse) servletResponse).sendError(429, "Too Many Requests");
			}
		} catch (ExecutionException e) {
			// ignored
		}
	}

	private boolean isExcludedUrl(HttpServletRequest httpReq) {
		for (String url : EXCLUDE_URLS) { if (httpReq.getRequestURI().startsWith(url)) { return true; } }
		return false;
	}
	
	/**
	 * Returns the first configured prefix that matches. Under the comparator's ordering this is
	 * the longest one, e.g. /api/docs is chosen over /api.
	 */
	private String getRequestThreshold(HttpServletRequest httpReq) {
		String url = httpReq.getRequestURI();
		for (String key : urlThresholds.keySet()) {
			if (url.startsWith(key)) {
				return key;
			}
		}
		return null;
	}

	private String getRequestBucket(ServletRequest req, String thresholdBucket) {
		String suffix = (thresholdBucket != null) ? "@" + thresholdBucket : "";
		if (groupBy.equals("ip+ua")) {
			String userAgent = ((HttpServletRequest) req).getHeader("User-Agent");
			return HttpUtils.getRemoteAddress(((HttpServletRequest) req)) + "_" + userAgent + suffix;
		} else { return HttpUtils.getRemoteAddress(((HttpServletRequest) req)) + suffix; }
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// When disabled, the remaining fields stay unset; doFilter passes every request through
		// before reading them.
		enabled = Utils.prop("false", "ratelimit.enable").equalsIgnoreCase("true");
		if (!enabled) return;

		// A non-numeric value makes parseInt throw and aborts init.
		baseThreshold = Integer.parseInt(Utils.prop("100", "ratelimit.threshold"), 10);
		// longest prefixes first, so the most specific threshold matches
		urlThresholds = new TreeMap<>((a,b) -> { return (a.length() > b.length()) ? -1 : (a.length() == b.length()) ? a.compareTo(b) : 1; });
		Utils.subMap("ratelimit.threshold.threshold.", System.getProperties()).entrySet().forEach(entry -> {
			urlThresholds.put(entry.getKey(), Integer.valueOf(entry.getValue()));
		});
		timeframe = Integer.parseInt(Utils.prop("180", "ratelimit.timeframe"), 10);
		groupBy = Utils.prop("ip", "ratelimit.group");

		requests = CacheBuilder.newBuilder().expireAfterWrite(timeframe, TimeUnit.SECONDS).build();
	}

	@Override
	public void destroy() {
		// Drop the request counters
		requests = null;
	}
}
