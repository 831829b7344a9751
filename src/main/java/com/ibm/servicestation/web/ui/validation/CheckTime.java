package com.ibm.servicestation.web.ui.validation;

import com.ibm.servicestation.web.IWebContext;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Checks a time of day in the 24-hour form HH:mm:ss, for example 18:25:20.
 */
public class CheckTime extends InputValidator
{
	private static final String I18N_BAD_FORMAT = "timeValidationBadFormat"; //$NON-NLS-1$

	private static final String FORMAT = "HH:mm:ss"; //$NON-NLS-1$
	/**
	 * matches() covers the whole string, so "8:05:00" and "18:25:20 " are rejected before parsing.
	 */
	private static final Pattern TIME_FORMAT_PATTERN = Pattern.compile("\\d{2}:\\d{2}:\\d{2}"); //$NON-NLS-1$

	@Override
	public String validate(String value, Locale locale, IWebContext ctx)
	{
		// The pattern requires two digits in each part, which the formatter alone does not.
		if (value == null || !TIME_FORMAT_PATTERN.matcher(value).matches())
		{
			return ctx.bind(I18N_BAD_FORMAT);
		}

		// A new formatter on each call, since SimpleDateFormat is not thread-safe.
		DateFormat df = (locale == null) ? new SimpleDateFormat(FORMAT) : new SimpleDateFormat(FORMAT, locale);
		// Non-lenient parsing rejects 24:00:00 and 12:60:00 instead of rolling them over.
		df.setLenient(false);
		try
		{
			// The parsed date is discarded; only whether parsing succeeds matters. A null locale
			// uses the default locale.
			df.parse(value);
		}
		catch (ParseException e)
		{
			return ctx.bind(I18N_BAD_FORMAT);
		}
		return null;
	}
}
