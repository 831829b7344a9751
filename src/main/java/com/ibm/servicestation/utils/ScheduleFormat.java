package com.ibm.servicestation.utils;

import com.ibm.servicestation.jobs.Day;
import com.ibm.servicestation.jobs.RepeatedDateSchedule;
import com.ibm.servicestation.jobs.Schedule;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Describes a schedule in words, e.g. "Daily at 02:15", "Every Monday, Friday at 23:00" or
 * "On day 1, 15 of every month at 03:00".
 */
public class ScheduleFormat {

	/**
	 * English names whatever the default locale. The array is indexed by Calendar day constants
	 * (SUNDAY is 1), and element 0 is empty.
	 */
	private final String[] weekdays = DateFormatSymbols.getInstance(Locale.ENGLISH).getWeekdays();

	/**
	 * @param schedule the schedule
	 * @return the description; the external form for a kind of schedule without description; an
	 *         empty string for null
	 */
	public String format(Schedule schedule) {
		if (schedule == null) {
			return ""; //$NON-NLS-1$
		}
		if (!(schedule instanceof RepeatedDateSchedule)) {
			return schedule.toString();
		}
		RepeatedDateSchedule rds = (RepeatedDateSchedule) schedule;
		// E.g. hour 2 and minute 5 give "02:05".
		String time = String.format("%02d:%02d", rds.getHour(), rds.getMinute()); //$NON-NLS-1$

		List<String> days = new ArrayList<String>();
		Day[] dayOfWeek = rds.getDayOfWeek();
		// A day list as long as Day.WEEK or longer sets no limit and is described as daily.
		if (dayOfWeek != null && dayOfWeek.length < Day.WEEK.length) {
			for (Day day : dayOfWeek) {
				days.add(weekdays[day.getCalendarDay()]);
			}
		}
		List<String> dates = new ArrayList<String>();
		Collection<? extends Number> dayOfMonth = rds.getDayOfMonth();
		if (dayOfMonth != null) {
			for (Number n : dayOfMonth) {
				dates.add(String.valueOf(n));
			}
		}

		StringBuilder sb = new StringBuilder();
		if (days.isEmpty() && dates.isEmpty()) {
			sb.append("Daily"); //$NON-NLS-1$
		} else if (dates.isEmpty()) {
			sb.append("Every ").append(String.join(", ", days)); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (days.isEmpty()) {
			sb.append("On day ").append(String.join(", ", dates)).append(" of every month"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} else {
			// Both limits, e.g. "Every Monday that is day 1 of the month at 03:00".
			sb.append("Every ").append(String.join(", ", days)) //$NON-NLS-1$ //$NON-NLS-2$
					.append(" that is day ").append(String.join(", ", dates)).append(" of the month"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		sb.append(" at ").append(time); //$NON-NLS-1$
		return sb.toString();
	}
}
