/* Stand-in for the maker's utility library com.dorsatec.utils, which is not available: only the members the kernel calls. */
package com.dorsatec.utils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers, in the JVM's default time zone. Text formats:
 * <ul>
 * <li>date: {@value #DATE}, e.g. 2024-03-01</li>
 * <li>date-time: {@value #DATE_TIME}, e.g. 2024-03-01 14:05:09</li>
 * <li>ISO-8601: {@value #ISO}, e.g. 2024-03-01T14:05:09.120+01:00 (parsing also takes "Z", no
 * fraction, no offset, or a date only)</li>
 * </ul>
 * Nothing throws checked exceptions.
 */
public class DateUtils {

	public static final String DATE = "yyyy-MM-dd";
	public static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	public static final String ISO = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

	private static final DateTimeFormatter ISO_FORMAT = DateTimeFormatter.ofPattern(ISO, Locale.ROOT);

	private DateUtils() {
	}

	/** The current time. */
	public static Date now() {
		return new Date();
	}

	/** The current time as a JDBC timestamp. */
	public static Timestamp timestamp() {
		return new Timestamp(System.currentTimeMillis());
	}

	/** The current time in milliseconds since 1970. */
	public static long epoch() {
		return System.currentTimeMillis();
	}

	/** Parses a {@value #DATE} date; throws IllegalArgumentException when it does not parse. */
	public static Date getDate(String text) {
		try {
			return format(DATE).parse(text.trim());
		} catch (ParseException e) {
			throw new IllegalArgumentException("Not a date (" + DATE + "): " + text, e);
		}
	}

	/** Parses a {@value #DATE_TIME} date-time; null when it does not parse. */
	public static Date getDateTime(String text) {
		try {
			return format(DATE_TIME).parse(text.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/** Formats as {@value #DATE_TIME}. */
	public static String getDateTime(Date date) {
		return format(DATE_TIME).format(date);
	}

	/** Formats as ISO-8601 with milliseconds and offset ({@value #ISO}). */
	public static String getISO(Date date) {
		return ISO_FORMAT.format(date.toInstant().atZone(ZoneId.systemDefault()));
	}

	/**
	 * Parses ISO-8601: with an offset ("+01:00" or "Z"), without one (default time zone), or a date
	 * only (start of that day). Throws DateTimeParseException when it does not parse.
	 */
	public static Date getISO(String text) {
		text = text.trim();
		try {
			return Date.from(OffsetDateTime.parse(text).toInstant());
		} catch (DateTimeParseException e) {
			// no offset
		}
		if (text.contains("T")) {
			return Date.from(LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant());
		}
		return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	/**
	 * A readable duration: "250 ms", "1.5 s", "2 min", "1.2 h", "3 d" (one decimal, dropped when
	 * zero).
	 */
	public static String formatMillis(long millis) {
		if (Math.abs(millis) < 1000) {
			return millis + " ms";
		}
		if (Math.abs(millis) < 60_000) {
			return decimal(millis / 1000.0) + " s";
		}
		if (Math.abs(millis) < 3_600_000) {
			return decimal(millis / 60_000.0) + " min";
		}
		if (Math.abs(millis) < 86_400_000) {
			return decimal(millis / 3_600_000.0) + " h";
		}
		return decimal(millis / 86_400_000.0) + " d";
	}

	private static String decimal(double value) {
		String text = String.format(Locale.ROOT, "%.1f", value);
		return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
	}

	/** SimpleDateFormat is not thread-safe, so each call gets its own. */
	private static SimpleDateFormat format(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
		format.setLenient(false);
		return format;
	}
}
