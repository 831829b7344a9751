package com.ibm.servicestation.utils;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A length of time, held in milliseconds. A span between two instants is always positive
 * whatever their order.
 */
public class Duration implements Comparable<Duration>, Serializable {

	private static final long serialVersionUID = 1L;

	private static final long SECOND = 1000L;
	private static final long MINUTE = 60L * SECOND;
	private static final long HOUR = 60L * MINUTE;
	private static final long DAY = 24L * HOUR;

	private long time;

	/** A zero duration. */
	public Duration() {
	}

	/**
	 * The span between two instants, e.g. {@code new Duration(later, earlier)}.
	 *
	 * @throws NullPointerException if either instant is null
	 */
	public Duration(Calendar later, Calendar earlier) {
		this(later.getTimeInMillis(), earlier.getTimeInMillis());
	}

	/**
	 * The span between two instants given in milliseconds.
	 */
	public Duration(long later, long earlier) {
		this.time = Math.abs(later - earlier);
	}

	/**
	 * A duration from its parts, e.g. {@code new Duration(0, 0, 0, 30)} is 30 seconds and
	 * {@code new Duration(0, 0, 10, 0)} is 10 minutes.
	 */
	public Duration(int days, int hours, int minutes, int seconds) {
		this.time = days * DAY + hours * HOUR + minutes * MINUTE + seconds * SECOND;
	}

	/**
	 * @return the duration in milliseconds
	 */
	public long getTime() {
		return time;
	}

	/**
	 * @return the whole duration in seconds, with the fraction
	 */
	public double getSeconds() {
		return time / (double) SECOND;
	}

	/**
	 * Sets the whole duration to a number of seconds.
	 */
	public void setSeconds(int seconds) {
		this.time = seconds * SECOND;
	}

	/**
	 * @return the whole duration in whole seconds
	 */
	public int getAllInSeconds() {
		return (int) (time / SECOND);
	}

	/**
	 * @return the whole duration in whole seconds
	 */
	public long toSeconds() {
		return time / SECOND;
	}

	/**
	 * @return the whole duration in whole minutes
	 */
	public long toMinutes() {
		return time / MINUTE;
	}

	/** @return the days part of the duration */
	private long getDaysPart() {
		return time / DAY;
	}

	/** @return the hours part of the duration, 0 to 23 */
	private long getHoursPart() {
		return (time % DAY) / HOUR;
	}

	/** @return the minutes part of the duration, 0 to 59 */
	private long getMinutesPart() {
		return (time % HOUR) / MINUTE;
	}

	/** @return the seconds part of the duration, 0 to 59 */
	private long getSecondsPart() {
		return (time % MINUTE) / SECOND;
	}

	@Override
	public int compareTo(Duration other) {
		return Long.compare(time, other.time);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Duration && ((Duration) obj).time == time;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(time);
	}

	/**
	 * @return the duration as parts, e.g. "1d 2h 3m 4s", "10m 0s" or "0s"
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		long d = getDaysPart(), h = getHoursPart(), m = getMinutesPart();
		if (d > 0) {
			sb.append(d).append("d "); //$NON-NLS-1$
		}
		if (d > 0 || h > 0) {
			sb.append(h).append("h "); //$NON-NLS-1$
		}
		if (d > 0 || h > 0 || m > 0) {
			sb.append(m).append("m "); //$NON-NLS-1$
		}
		sb.append(getSecondsPart()).append('s');
		return sb.toString();
	}
}
