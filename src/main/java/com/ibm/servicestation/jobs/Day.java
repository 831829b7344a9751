package com.ibm.servicestation.jobs;

import java.util.Calendar;

/**
 * Day of the week in {@link RepeatedDateSchedule}s.
 */
public enum Day {
	/**
	 * The constants are declared in Calendar order, Sunday first. WEEK indexing and the day order
	 * of the external form depend on this, so do not reorder them.
	 */
	SUNDAY(Calendar.SUNDAY, "sun"), //$NON-NLS-1$
	MONDAY(Calendar.MONDAY, "mon"), //$NON-NLS-1$
	TUESDAY(Calendar.TUESDAY, "tue"), //$NON-NLS-1$
	WEDNESDAY(Calendar.WEDNESDAY, "wed"), //$NON-NLS-1$
	THURSDAY(Calendar.THURSDAY, "thu"), //$NON-NLS-1$
	FRIDAY(Calendar.FRIDAY, "fri"), //$NON-NLS-1$
	SATURDAY(Calendar.SATURDAY, "sat"); //$NON-NLS-1$

	/**
	 * The days in calendar order, so that {@code WEEK[getCalendarDay() - 1]} is the day itself.
	 */
	public static final Day[] WEEK = values();

	private final int calendarDay;
	/**
	 * The alias is written into stored schedules. Changing one makes saved schedules fail to
	 * parse.
	 */
	private final String alias;

	Day(int calendarDay, String alias) {
		this.calendarDay = calendarDay;
		this.alias = alias;
	}

	/**
	 * @return the java.util.Calendar DAY_OF_WEEK value (SUNDAY = 1 ... SATURDAY = 7)
	 */
	public int getCalendarDay() {
		return calendarDay;
	}

	/**
	 * @return three-letter lower-case abbreviation used in the external form of schedules, e.g. "tue"
	 */
	public String getAlias() {
		return alias;
	}
}
