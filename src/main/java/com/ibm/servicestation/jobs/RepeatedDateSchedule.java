package com.ibm.servicestation.jobs;

import java.util.Calendar;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.TreeSet;

/**
 * Schedule that repeats at a time of day on selected days.
 * <p>
 * A day is due when its day of the week is among {@link #getDayOfWeek()} and its day of the month among
 * {@link #getDayOfMonth()}; an empty selection means every day. With nothing selected the job runs daily.
 * <p>
 * External form: {@code minute|hour|daysOfMonth|month|daysOfWeek}, where a day list is {@code *} (every day) or
 * a comma-separated list (days of the month 1-31 ascending, days of the week by {@link Day#getAlias()} in week
 * order) and month is always {@code *}; e.g. {@code 15|2|*|*|tue} is 02:15 every Tuesday and
 * {@code 0|3|1,15|*|*} is 03:00 on the 1st and 15th of each month.
 * <p>
 * Name, id, scope sets and enabled flag of discovery schedules are kept beside the external form, not in it.
 */
public class RepeatedDateSchedule extends Schedule {

	private static final String SEPARATOR = "|"; //$NON-NLS-1$
	private static final String ANY = "*"; //$NON-NLS-1$
	private static final String LIST_SEPARATOR = ","; //$NON-NLS-1$

	/** Days searched for the next performance: covers the 28-year cycle of weekdays and leap years. */
	private static final int MAX_DAYS = 28 * 366 + 7;

	private int hour;
	private int minute;
	/**
	 * An EnumSet iterates in declaration order, so days of the week always come out Sunday first.
	 */
	private final EnumSet<Day> daysOfWeek = EnumSet.noneOf(Day.class);
	/**
	 * A TreeSet keeps days ascending for the external form and merges duplicates. Values are
	 * range-checked to 1-31 before they are stored as a byte.
	 */
	private final TreeSet<Byte> daysOfMonth = new TreeSet<>();

	private String scheduleId;
	private String scheduleName;
	private String discoveryScopes;
	private boolean enabled = true;

	/**
	 * Daily at 00:00.
	 */
	public RepeatedDateSchedule() {
	}

	/**
	 * @param external the external form, see the class description
	 * @throws IllegalArgumentException if the form is malformed or a value is out of range
	 */
	public RepeatedDateSchedule(String external) {
		if (external == null) {
			throw new IllegalArgumentException("Schedule is null"); //$NON-NLS-1$
		}
		// The -1 limit keeps trailing empty fields. Then "0|3|*|*|mon|" has 6 parts and is
		// rejected, instead of being cut to 5 and accepted.
		String[] parts = external.trim().split("\\|", -1); //$NON-NLS-1$
		if (parts.length != 5) {
			throw new IllegalArgumentException("Invalid schedule: " + external); //$NON-NLS-1$
		}
		// Minute comes before hour in the external form.
		setMinute(parts[0]);
		setHour(parts[1]);
		String dom = parts[2].trim();
		if (!ANY.equals(dom)) {
			// An empty item such as "1,,15" fails to parse. A repeated day such as "1,1,15" is
			// stored once.
			for (String s : dom.split(LIST_SEPARATOR)) {
				addDayOfMonth(parseInt(s, "day of month")); //$NON-NLS-1$
			}
		}
		// Only "*" is accepted for the month, and toExternal always writes "*".
		if (!ANY.equals(parts[3].trim())) {
			throw new IllegalArgumentException("Month must be *: " + external); //$NON-NLS-1$
		}
		String dow = parts[4].trim();
		if (!ANY.equals(dow)) {
			setDayOfWeek(dow.split(LIST_SEPARATOR));
		}
	}

	@Override
	public String toExternal() {
		StringBuilder sb = new StringBuilder();
		// Numbers are written unpadded, e.g. "5|3|*|*|*". The constructor reads this back to an
		// equal schedule.
		sb.append(minute).append(SEPARATOR).append(hour).append(SEPARATOR);
		if (daysOfMonth.isEmpty()) {
			sb.append(ANY);
		} else {
			StringJoiner j = new StringJoiner(LIST_SEPARATOR);
			for (Byte d : daysOfMonth) {
				j.add(d.toString());
			}
			sb.append(j);
		}
		sb.append(SEPARATOR).append(ANY).append(SEPARATOR);
		if (daysOfWeek.isEmpty()) {
			sb.append(ANY);
		} else {
			StringJoiner j = new StringJoiner(LIST_SEPARATOR);
			for (Day d : daysOfWeek) {
				j.add(d.getAlias());
			}
			sb.append(j);
		}
		return sb.toString();
	}

	/**
	 * @return the first due time strictly after {@code from} (seconds and milliseconds 0), or null if no day
	 *         within 28 years is due
	 */
	@Override
	public Calendar getNextPerformance(Calendar from) {
		// Working on a clone leaves the argument unchanged and keeps its time zone for the result.
		Calendar c = (Calendar) from.clone();
		// Iteration 0 tries the due time on the day of from itself. Each later iteration tries the
		// next day.
		for (int i = 0; i <= MAX_DAYS; i++) {
			if (i > 0) {
				c.set(Calendar.HOUR_OF_DAY, 12); // away from daylight saving transitions
				c.add(Calendar.DAY_OF_MONTH, 1);
			}
			c.set(Calendar.HOUR_OF_DAY, hour);
			c.set(Calendar.MINUTE, minute);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			// after() makes the result strictly later. For 02:15 on Tuesdays, from Tue 01:00 gives
			// that Tue 02:15; from Tue 02:15:00.000 or later gives the next Tuesday.
			if (c.after(from) && isDue(c)) {
				return c;
			}
		}
		// Callers must handle null as "never due".
		return null;
	}

	private boolean isDue(Calendar c) {
		// DAY_OF_WEEK runs 1-7, while WEEK is indexed 0-6.
		if (!daysOfWeek.isEmpty() && !daysOfWeek.contains(Day.WEEK[c.get(Calendar.DAY_OF_WEEK) - 1])) {
			return false;
		}
		// Both selections must match. "0|3|1|*|mon" is due only on a Monday that is the 1st.
		return daysOfMonth.isEmpty() || daysOfMonth.contains(Byte.valueOf((byte) c.get(Calendar.DAY_OF_MONTH)));
	}

	/**
	 * @return hour of day, 0-23
	 */
	public int getHour() {
		return hour;
	}

	/**
	 * @param hour hour of day, 0-23
	 * @throws IllegalArgumentException if out of range
	 */
	public void setHour(int hour) {
		// checkRange throws before the assignment, so a rejected value keeps the old hour.
		this.hour = checkRange(hour, 0, 23, "hour"); //$NON-NLS-1$
	}

	/**
	 * @param hour hour of day as decimal text, 0-23
	 * @throws IllegalArgumentException if not a number or out of range
	 */
	public void setHour(String hour) {
		setHour(parseInt(hour, "hour")); //$NON-NLS-1$
	}

	/**
	 * @return minute of the hour, 0-59
	 */
	public int getMinute() {
		return minute;
	}

	/**
	 * @param minute minute of the hour, 0-59
	 * @throws IllegalArgumentException if out of range
	 */
	public void setMinute(int minute) {
		this.minute = checkRange(minute, 0, 59, "minute"); //$NON-NLS-1$
	}

	/**
	 * @param minute minute of the hour as decimal text, 0-59
	 * @throws IllegalArgumentException if not a number or out of range
	 */
	public void setMinute(String minute) {
		setMinute(parseInt(minute, "minute")); //$NON-NLS-1$
	}

	/**
	 * @return the selected days of the week in week order; empty means every day
	 */
	public Day[] getDayOfWeek() {
		return daysOfWeek.toArray(new Day[daysOfWeek.size()]);
	}

	/**
	 * @param days the days of the week; null or empty means every day
	 */
	public void setDayOfWeek(Day[] days) {
		daysOfWeek.clear();
		if (days != null) {
			for (Day d : days) {
				if (d == null) {
					throw new IllegalArgumentException("Day of week is null"); //$NON-NLS-1$
				}
				daysOfWeek.add(d);
			}
		}
	}

	/**
	 * @param days the days of the week by alias ("mon") or name ("MONDAY"), ignoring case; null or empty means
	 *        every day
	 * @throws IllegalArgumentException for an unknown day
	 */
	public void setDayOfWeek(String[] days) {
		daysOfWeek.clear();
		if (days != null) {
			for (String s : days) {
				// A null or unknown entry throws.
				daysOfWeek.add(toDay(s));
			}
		}
	}

	private static Day toDay(String s) {
		// Null becomes empty text, which matches no day, so it throws with "null" in the message.
		String v = (s == null) ? "" : s.trim(); //$NON-NLS-1$
		for (Day d : Day.WEEK) {
			// "tue", "TUE" and "Tuesday" all give TUESDAY.
			if (d.getAlias().equalsIgnoreCase(v) || d.name().equalsIgnoreCase(v)) {
				return d;
			}
		}
		throw new IllegalArgumentException("Invalid day of week: " + s); //$NON-NLS-1$
	}

	/**
	 * @return a copy of the selected days of the month (1-31), ascending; empty means every day
	 */
	public TreeSet<Byte> getDayOfMonth() {
		return new TreeSet<>(daysOfMonth);
	}

	/**
	 * @param days the days of the month, 1-31; null or empty means every day
	 * @throws IllegalArgumentException for a null or out-of-range day
	 */
	public void setDayOfMonth(Collection<? extends Number> days) {
		daysOfMonth.clear();
		if (days != null) {
			for (Number n : days) {
				if (n == null) {
					throw new IllegalArgumentException("Day of month is null"); //$NON-NLS-1$
				}
				// intValue drops fractions, so 15.7 counts as 15.
				addDayOfMonth(n.intValue());
			}
		}
	}

	private void addDayOfMonth(int day) {
		// The range check comes before the byte cast, so the cast never wraps.
		daysOfMonth.add(Byte.valueOf((byte) checkRange(day, 1, 31, "day of month"))); //$NON-NLS-1$
	}

	/**
	 * @return id of a discovery schedule within its configuration, or null
	 */
	public String getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(String scheduleId) {
		this.scheduleId = scheduleId;
	}

	/**
	 * @return display name of a discovery schedule, or null
	 */
	public String getScheduleName() {
		return scheduleName;
	}

	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}

	/**
	 * @return comma-separated pids of the scope sets a discovery schedule discovers, or null
	 */
	public String getDiscoveryScopesets() {
		return discoveryScopes;
	}

	/**
	 * @param scopes comma-separated pids of the scope sets a discovery schedule discovers
	 */
	public void setDiscoveryScopes(String scopes) {
		this.discoveryScopes = scopes;
	}

	/**
	 * @return whether the schedule is active; true unless disabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param enabled whether the schedule is active; null counts as false
	 */
	public void setEnabled(Boolean enabled) {
		// Only Boolean.TRUE enables. Null disables.
		this.enabled = Boolean.TRUE.equals(enabled);
	}

	private static int parseInt(String s, String what) {
		if (s == null) {
			throw new IllegalArgumentException("Missing " + what); //$NON-NLS-1$
		}
		try {
			// Surrounding spaces are allowed, e.g. " 5 " gives 5.
			return Integer.parseInt(s.trim(), 10);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid " + what + ": " + s, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static int checkRange(int value, int min, int max, String what) {
		if (value < min || value > max) {
			// Locale.ROOT keeps the message digits independent of the default locale.
			throw new IllegalArgumentException(String.format(Locale.ROOT, "Invalid %s: %d (%d-%d)", what, value, min, max)); //$NON-NLS-1$
		}
		return value;
	}
}
