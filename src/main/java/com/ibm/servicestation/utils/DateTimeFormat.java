package com.ibm.servicestation.utils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;

/**
 * Formats instants and durations for display.
 */
public final class DateTimeFormat {

	/**
	 * Short form: instants as "2024-05-15 18:25:20", durations as "1d 2h 3m 4s".
	 */
	public static final DateTimeFormat Compact = new DateTimeFormat("yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$

	private final DateTimeFormatter formatter;

	private DateTimeFormat(String pattern) {
		this.formatter = DateTimeFormatter.ofPattern(pattern);
	}

	/**
	 * Formats an instant ({@link Calendar}, {@link Date}, or a {@link Number} of milliseconds since
	 * the epoch) in the default time zone, or a {@link Duration}. Any other object gives its
	 * string form.
	 *
	 * @param value the value to format
	 * @return the text, or an empty string for null
	 */
	public String format(Object value) {
		if (value == null) {
			return ""; //$NON-NLS-1$
		}
		if (value instanceof Duration) {
			return value.toString();
		}
		long millis;
		if (value instanceof Calendar) {
			millis = ((Calendar) value).getTimeInMillis();
		} else if (value instanceof Date) {
			millis = ((Date) value).getTime();
		} else if (value instanceof Number) {
			millis = ((Number) value).longValue();
		} else {
			return value.toString();
		}
		return formatter.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
	}
}
