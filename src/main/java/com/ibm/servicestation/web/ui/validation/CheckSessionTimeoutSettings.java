package com.ibm.servicestation.web.ui.validation;

import com.ibm.servicestation.web.IWebContext;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Checks a session timeout given in whole minutes. The lower bound is the 20 minutes (1200 seconds)
 * the session gets by default; the upper bound is one day.
 */
public class CheckSessionTimeoutSettings extends InputValidator
{
	/* internationalized error messages */
	private static final String I18N_BAD_TIMEOUT = "sessionTimeoutValidationOutOfRange"; //$NON-NLS-1$

	/** Smallest timeout in minutes. */
	public static final int MIN_TIMEOUT_MINUTES = 20;

	/** Largest timeout in minutes. */
	public static final int MAX_TIMEOUT_MINUTES = 24 * 60;

	/** Digits only, so signs and spaces are rejected; the length keeps parseInt in range. */
	private static final Pattern DIGITS = Pattern.compile("\\d{1,9}"); //$NON-NLS-1$

	@Override
	public String validate(String value, Locale locale, IWebContext ctx)
	{
		// Null, empty, signed, blank-padded, decimal and longer input fails. Nine digits reach at
		// most 999,999,999, below Integer.MAX_VALUE, so parseInt cannot throw.
		if (value != null && DIGITS.matcher(value).matches())
		{
			int minutes = Integer.parseInt(value);
			// Inclusive: 20 and 1440 pass, 19 and 1441 fail. Leading zeros are allowed, e.g.
			// "0030" is 30.
			if (minutes >= MIN_TIMEOUT_MINUTES && minutes <= MAX_TIMEOUT_MINUTES)
			{
				return null;
			}
		}
		// The message gets both bounds, whatever the fault was.
		return ctx.bind(I18N_BAD_TIMEOUT, MIN_TIMEOUT_MINUTES, MAX_TIMEOUT_MINUTES);
	}
}
