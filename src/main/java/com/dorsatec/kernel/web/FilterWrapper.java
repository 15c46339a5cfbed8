package com.dorsatec.kernel.web;

/**
 * A {@link WebFilter} class bound to one url pattern. Wrappers sort by ascending priority, so
 * lower priorities are added to Jetty first and run earlier in the chain.
 */
public class FilterWrapper implements Comparable<FilterWrapper> {

	private int priority;
	private String path;
	private Class filter;

	public FilterWrapper(int priority, String path, Class filter) {
		this.priority = priority;
		this.path = path;
		this.filter = filter;
	}

	public int getPriority() {
		return priority;
	}

	public String getPath() {
		return path;
	}

	public Class getFilter() {
		return filter;
	}

	@Override
	public int compareTo(FilterWrapper other) {
		return Integer.compare(priority, other.priority);
	}
}
