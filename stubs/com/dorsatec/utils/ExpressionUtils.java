/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Property expressions: text with placeholders <code>${name}</code> or <code>${name?default}</code>,
 * e.g. <code>${message.retry.check.interval?60}</code>. A variable that is missing or empty takes
 * its default; a variable with neither a value nor a default leaves the expression unresolved.
 */
public class ExpressionUtils {

	/** group 1: the name, group 2: the default (null without "?"). */
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^{}?]*)(?:\\?([^{}]*))?\\}");

	private ExpressionUtils() {
	}

	/** A time delta: a count and one of the units ms, s, m, h, d (e.g. "5s"). */
	private static final Pattern DELTA = Pattern.compile("\\s*(\\d+)\\s*(ms|s|m|h|d)\\s*");

	/**
	 * Resolves the expression against the system properties. The result is an Integer when it is
	 * integer text (e.g. "5000") or a time delta (e.g. "5s" gives 5000, in milliseconds), otherwise
	 * the text; null when a variable cannot be resolved.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T interpolate(String expr) {
		String text = interpolate(expr, System.getProperties());
		if (Utils.isInteger(text)) {
			return (T) Integer.valueOf(text.trim());
		}
		Matcher m = text == null ? null : DELTA.matcher(text);
		if (m != null && m.matches()) {
			long unit = m.group(2).equals("ms") ? 1 : m.group(2).equals("s") ? 1000 : m.group(2).equals("m") ? 60000 : m.group(2).equals("h") ? 3600000 : 86400000;
			return (T) Integer.valueOf((int) (Long.parseLong(m.group(1)) * unit));
		}
		return (T) text;
	}

	/**
	 * Resolves the expression against the given variables (values are turned into text). Returns
	 * the text, or null when a variable has neither a value nor a default.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T interpolate(String expr, Map vars) {
		return (T) replace(expr, vars, false);
	}

	/** The names of the variables in the expression, in order of first appearance. */
	public static List<String> getVariables(String expr) {
		List<String> names = new ArrayList<>();
		Matcher m = VARIABLE.matcher(expr);
		while (m.find()) {
			String name = m.group(1).trim();
			if (!names.contains(name)) {
				names.add(name);
			}
		}
		return names;
	}

	/**
	 * True when every "${" opens a well-formed placeholder with a non-empty name. Null is valid
	 * (as Bean Validation expects).
	 */
	public static boolean validate(String expr) {
		if (expr == null) {
			return true;
		}
		Matcher m = VARIABLE.matcher(expr);
		StringBuilder rest = new StringBuilder();
		int last = 0;
		while (m.find()) {
			if (m.group(1).trim().isEmpty()) {
				return false;
			}
			rest.append(expr, last, m.start()).append(' ');
			last = m.end();
		}
		rest.append(expr.substring(last));
		return !rest.toString().contains("${");
	}

	/**
	 * Replaces the placeholders with their values. An unresolvable one is kept as written when
	 * keepUnresolved, otherwise the result is null.
	 */
	static String replace(String expr, Map vars, boolean keepUnresolved) {
		if (expr == null) {
			return null;
		}
		Matcher m = VARIABLE.matcher(expr);
		StringBuilder result = new StringBuilder();
		int last = 0;
		while (m.find()) {
			Object value = vars.get(m.group(1).trim());
			String text = Utils.isEmpty(value) ? m.group(2) : value.toString();
			if (text == null) {
				if (!keepUnresolved) {
					return null;
				}
				text = m.group();
			}
			result.append(expr, last, m.start()).append(text);
			last = m.end();
		}
		return result.append(expr.substring(last)).toString();
	}
}
