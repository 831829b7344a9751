/*
 * Checks how RepeatedDateSchedule finds the next performance, in UTC, and its external form. That
 * form has five pipe-separated fields: minute, hour, days of month, a fourth field, and days of
 * week. Malformed forms must be refused with IllegalArgumentException.
 */
package com.ibm.servicestation.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The schedule rules: the next performance for days of the week and of the month at an hour and minute, and
 * the external form the settings keep.
 */
public class RepeatedDateScheduleTest {

	private static Calendar at(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// clear() zeroes the milliseconds, so the expected and the computed Date can compare
		// equal.
		c.clear();
		c.set(year, month - 1, day, hour, minute, 0);
		return c;
	}

	private static void assertNext(String external, Calendar from, Calendar expected) {
		// The external form is the failure message, which names the failing case.
		assertEquals(external, expected.getTime(), new RepeatedDateSchedule(external).getNextPerformance(from).getTime());
	}

	@Test
	public void nextDayOfWeek() {
		// 2025-01-01 is a Wednesday
		assertNext("15|2|*|*|tue", at(2025, 1, 1, 10, 0), at(2025, 1, 7, 2, 15));
	}

	@Test
	public void laterTheSameDay() {
		assertNext("30|23|*|*|*", at(2025, 1, 1, 10, 0), at(2025, 1, 1, 23, 30));
	}

	@Test
	public void nextDayOfMonthStrictlyAfterTheDueTime() {
		// The 15th at 03:00 equals the start, so it is passed over and 1 Feb is next.
		assertNext("0|3|1,15|*|*", at(2025, 1, 15, 3, 0), at(2025, 2, 1, 3, 0));
	}

	@Test
	public void dayOfMonthSkipsShortMonths() {
		// February has no 31st, so the next match after 1 Feb is 31 March.
		assertNext("0|12|31|*|*", at(2025, 2, 1, 0, 0), at(2025, 3, 31, 12, 0));
	}

	@Test
	public void dayOfWeekAndDayOfMonthMustBothMatch() {
		// The first Friday the 13th after 1 Jan 2025 is 13 June.
		assertNext("0|0|13|*|fri", at(2025, 1, 1, 0, 0), at(2025, 6, 13, 0, 0));
	}

	@Test
	public void externalFormOfTheSettingsTheHandlersMake() {
		RepeatedDateSchedule s = new RepeatedDateSchedule();
		s.setHour(3);
		s.setMinute(5);
		// Days are given out of order (WEEK[5] before WEEK[1], 15 before 1), and toExternal writes
		// them sorted.
		s.setDayOfWeek(new Day[] { Day.WEEK[5], Day.WEEK[1] });
		s.setDayOfMonth(Arrays.asList(15, 1));
		assertEquals("5|3|1,15|*|mon,fri", s.toExternal());
		assertEquals(s.toExternal(), new RepeatedDateSchedule(s.toExternal()).toExternal());
	}

	@Test
	public void malformedFormsAreRefused() {
		// Refused, in order: hour 24, a value in the fourth field, day 32, an unknown day name,
		// and only four fields.
		for (String external : new String[] { "0|24|*|*|*", "0|3|*|1|*", "0|3|32|*|*", "0|3|*|*|xyz", "0|3|*|*" }) {
			try {
				new RepeatedDateSchedule(external);
				fail(external);
			} catch (IllegalArgumentException e) {
				// expected
			}
		}
	}
}
