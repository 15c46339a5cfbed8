/*
 * Checks how TimeDuration parses "count unit" text, treats equal spans in different units as
 * equal, adds itself to dates, describes second counts and validates descriptions.
 */
package com.dorsatec.kernel;

import static org.junit.Assert.*;

import java.util.Date;

import org.junit.Test;

public class TimeDurationTest {

	@Test
	public void parsesAndFormats() {
		TimeDuration duration = TimeDuration.valueOf("2 Hours");
		assertEquals(7200L, (long) duration.getSeconds());
		assertEquals("2 hours", duration.toString());
		assertEquals(TimeDuration.valueOf("60 seconds"), TimeDuration.valueOf("1 minute"));
		// One minute added to Date(1000) gives 61000 ms: durations count seconds, while Date
		// counts milliseconds.
		assertEquals(new Date(61000), TimeDuration.valueOf("1 minute").add(new Date(1000)));
	}

	@Test
	public void descriptionUsesTheLargestUnitExceeded() {
		assertEquals("1 week", TimeDuration.generateDescription(TimeDuration.WEEK));
		// 9000 seconds is 2.5 hours, and the description gives the count as 2, not 2.5.
		assertEquals("2 hours", TimeDuration.generateDescription(9000));
		assertEquals("1 second", TimeDuration.generateDescription(1));
		assertEquals("0 seconds", TimeDuration.generateDescription(0));
	}

	@Test
	public void rejectsUnknownUnitsAndMissingCounts() {
		assertFalse(TimeDuration.validateDescription("3 fortnights"));
		assertFalse(TimeDuration.validateDescription("minutes"));
		assertFalse(TimeDuration.validateDescription(null));
		assertTrue(TimeDuration.validateDescription("15 minutes"));
	}
}
