/*
 * Represents a span of time as a whole number of seconds paired with a readable label such as "3
 * days". Labels come either from generateDescription, which picks the largest unit that fits, or
 * from parsing text in valueOf. The static block fills three preset lists with instances built by
 * getDuration. Equality and hashing use only the seconds, and add and subtract shift a Date by
 * that length.
 */
package com.dorsatec.kernel;

import com.dorsatec.kernel.marshal.Inline;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeDuration implements Serializable {

	private static final long serialVersionUID = -3601710528002221170L;

	/**
	 * List of common time durations.
	 */
	public static final List<TimeDuration> LIST = new ArrayList<TimeDuration>();

	/**
	 * SHORT holds presets from 10 seconds up to 30 minutes, LONG holds 1 day up to 4 weeks, and
	 * LIST spans 15 minutes to 4 weeks.
	 */
	public static final List<TimeDuration> SHORT = new ArrayList<TimeDuration>();
	public static final List<TimeDuration> LONG = new ArrayList<TimeDuration>();

	/**
	 * Unit sizes in seconds; WEEK is derived from DAY as 604800.
	 */
	public static final long SECOND = 1;
	public static final long MINUTE = 60;
	public static final long HOUR = 3600;
	public static final long DAY = 86400;
	public static final long WEEK = DAY * 7;

	@Inline
	private String description;
	private long seconds;

	static {
		SHORT.add(getDuration(10));
		SHORT.add(getDuration(15));
		SHORT.add(getDuration(30));
		SHORT.add(getDuration(60));
		SHORT.add(getDuration(180));
		SHORT.add(getDuration(5 * MINUTE));
		SHORT.add(getDuration(10 * MINUTE));
		SHORT.add(getDuration(15 * MINUTE));
		SHORT.add(getDuration(30 * MINUTE));
		
		LIST.add(getDuration(15 * MINUTE));
		LIST.add(getDuration(30 * MINUTE));
		LIST.add(getDuration(45 * MINUTE));
		LIST.add(getDuration(HOUR));
		LIST.add(getDuration(2 * HOUR));
		LIST.add(getDuration(4 * HOUR));
		LIST.add(getDuration(8 * HOUR));
		LIST.add(getDuration(DAY));
		LIST.add(getDuration(2 * DAY));
		LIST.add(getDuration(3 * DAY));
		LIST.add(getDuration(WEEK));
		LIST.add(getDuration(2 * WEEK));
		LIST.add(getDuration(3 * WEEK));
		LIST.add(getDuration(4 * WEEK));
		
		LONG.add(getDuration(DAY));
		LONG.add(getDuration(2 * DAY));
		LONG.add(getDuration(3 * DAY));
		LONG.add(getDuration(WEEK));
		LONG.add(getDuration(2 * WEEK));
		LONG.add(getDuration(3 * WEEK));
		LONG.add(getDuration(4 * WEEK));
	}
	
	/**
	 * Lowercases the text, picks the unit from the first of second, minute, hour, day and week
	 * that it contains, and multiplies it by the integer before the first space, so "2 Hours"
	 * becomes description "2 hours" with 7200 seconds. Text with no unit word throws
	 * IllegalArgumentException. A missing space or a non-numeric prefix makes the number parse
	 * throw.
	 */
	public static TimeDuration valueOf(String description) {
		long unit;
		
		description = description.toLowerCase();
		
		if (description.contains("second")) {
			unit = SECOND;
		} else if (description.contains("minute")) {
			unit = MINUTE;
		} else if (description.contains("hour")) {
			unit = HOUR;
		} else if (description.contains("day")) {
			unit = DAY;
		} else if (description.contains("week")) {
			unit = WEEK;
		} else {
			throw new IllegalArgumentException("Unknown time duration: "+description);
		}
		
		int number = Integer.valueOf(description.substring(0, description.indexOf(" ")));
		
		return new TimeDuration(description, unit * number);
	}

	public static TimeDuration getDuration(long seconds) {
		return new TimeDuration(generateDescription(seconds), seconds);
	}

	/**
	 * Compares against the units from largest down and divides with truncation: 172800 is above
	 * DAY but not above WEEK, giving "2 days", and 180 gives "3 minutes". Exactly one unit gets
	 * the singular form. Any other value below a minute, including 0 and negatives, falls through
	 * to plain seconds.
	 */
	public static String generateDescription(long seconds) {
		if (seconds > WEEK) {
			return (seconds / WEEK) + " weeks";
		} else if (seconds == WEEK) {
			return "1 week";
		} else if (seconds > DAY) {
			return (seconds / DAY) + " days";
		} else if (seconds == DAY) {
			return "1 day";
		} else if (seconds > HOUR) {
			return (seconds / HOUR) + " hours";
		} else if (seconds == HOUR) {
			return "1 hour";
		} else if (seconds > MINUTE) {
			return (seconds / MINUTE) + " minutes";
		} else if (seconds == MINUTE) {
			return "1 minute";
		} else if (seconds == SECOND) {
			return "1 second";
		} else {
			return seconds + " seconds";
		}
	}

	public TimeDuration(long seconds) {
		this.seconds = seconds;
		description = generateDescription(seconds);
	}

	public TimeDuration(String description, long seconds) {
		this.description = description;
		this.seconds = seconds;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getSeconds() {
		return seconds;
	}

	public void setSeconds(long seconds) {
		this.seconds = seconds;
	}
	
	/**
	 * Converts the seconds to milliseconds before offsetting the date's epoch time; subtract below
	 * does the same in the other direction.
	 */
	public Date add(Date date) {
		return new Date(date.getTime() + (seconds * 1000));
	}
	
	public Date subtract(Date date) {
		return new Date(date.getTime() - (seconds * 1000));
	}

	/**
	 * Returns false for any exception that valueOf raises, including failures to parse the number,
	 * not only for unknown units.
	 */
	public static boolean validateDescription(String desc) {
		try {
			valueOf(desc);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public String toString() {
		return description;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TimeDuration)) {
			return false;
		}

		return seconds == ((TimeDuration) obj).getSeconds();
	}

	@Override
	public int hashCode() {
		// Hashes the seconds alone, which keeps it consistent with equals.
		return Long.valueOf(seconds).hashCode();
	}

}
