package com.ibm.servicestation.web.ui.validation;

import com.ibm.servicestation.web.IWebContext;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Checks the daylight saving time choice against the time zone set with setTimeZoneID. The value
 * is "manual" or, for automatic adjustment, any other text. Automatic adjustment needs a time zone
 * that observes daylight saving time; manual adjustment is always allowed.
 */
public class CheckDST extends InputValidator
{
	/* internationalized error messages */
	private static final String I18N_BAD_TIME_ZONE = "dstValidationBadTimeZone"; //$NON-NLS-1$
	private static final String I18N_NO_DST = "dstValidationNoDaylightSavingTime"; //$NON-NLS-1$

	private static final String MANUAL = "manual"; //$NON-NLS-1$

	private String timeZoneID;

	public String getTimeZoneID()
	{
		return timeZoneID;
	}

	/**
	 * Sets the time zone the choice is checked against. Null or empty means not known, and then
	 * any choice passes.
	 */
	public void setTimeZoneID(String timeZoneID)
	{
		this.timeZoneID = timeZoneID;
	}

	@Override
	public String validate(String value, Locale locale, IWebContext ctx)
	{
		// With no zone known, even an unknown zone ID is never checked.
		if (timeZoneID == null || timeZoneID.trim().isEmpty())
		{
			return null;
		}

		// TimeZone.getTimeZone silently answers GMT for an unknown ID, so the ID is checked first.
		ZoneId zone;
		try
		{
			// Also accepts fixed offsets such as "+02:00", which never observe daylight saving
			// time, so automatic adjustment fails for them.
			zone = ZoneId.of(timeZoneID.trim());
		}
		catch (DateTimeException e)
		{
			// A bad zone is reported even when the choice is manual, because this check comes
			// first.
			return ctx.bind(I18N_BAD_TIME_ZONE, timeZoneID);
		}

		// The comparison is case-sensitive, so "Manual" counts as automatic.
		if (value == null || MANUAL.equals(value))
		{
			return null;
		}

		// observesDaylightTime is also true when the zone switches to daylight saving time at some
		// future date.
		if (!TimeZone.getTimeZone(zone).observesDaylightTime())
		{
			return ctx.bind(I18N_NO_DST, timeZoneID);
		}
		return null;
	}
}
