/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils.http;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A set of HTTP endpoints (URLs) with their health: every endpoint starts good, and the client that
 * calls them reports failures and recoveries with markBad and markGood.
 */
public class HttpFailoverManager {

	private final Set<String> good = new LinkedHashSet<String>();
	private final Set<String> bad = new LinkedHashSet<String>();

	public HttpFailoverManager(String... urls) {
		good.addAll(Arrays.asList(urls));
	}

	/** Records that a call to url failed. */
	public synchronized void markBad(String url) {
		good.remove(url);
		bad.add(url);
	}

	/** Records that a call to url succeeded. */
	public synchronized void markGood(String url) {
		bad.remove(url);
		good.add(url);
	}

	/** The endpoints that failed last. */
	public synchronized List<String> getBad() {
		return new ArrayList<String>(bad);
	}

	/** The endpoints that are healthy. */
	public synchronized List<String> getGood() {
		return new ArrayList<String>(good);
	}
}
