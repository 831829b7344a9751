package com.ibm.servicestation.web.ui.validation;

import com.ibm.servicestation.web.IWebContext;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks a telephone number for the country set with setCountry (an ISO 3166 two-letter code).
 * A number may start with '+', holds digits separated by spaces, '(', ')', '.', '/' or '-', and
 * may end with an extension such as "x123" or "ext. 123". Numbers of the North American plan
 * (US, CA) need 10 digits, or 11 starting with 1; others need 4 to 15 digits, the most that an
 * international number has. An empty value passes; pair with CheckRequired when it is needed.
 */
public class CheckPhoneNumber extends InputValidator
{
	/* internationalized error messages */
	private static final String I18N_BAD_PHONE_NUMBER = "phoneValidationBadPhoneNumber"; //$NON-NLS-1$

	/** Group 1 is the number without the extension. */
	private static final Pattern PHONE_FORMAT = Pattern.compile(
			"(\\+?[0-9 ()./-]*[0-9][0-9 ()./-]*?)\\s*(?:(?:x|ext\\.?)\\s*[0-9]{1,6})?", //$NON-NLS-1$
			Pattern.CASE_INSENSITIVE);

	private static final int MIN_DIGITS = 4;
	private static final int MAX_DIGITS = 15;
	private static final int NANP_DIGITS = 10;

	private String country;

	public String getCountry()
	{
		return country;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	@Override
	public String validate(String value, Locale locale, IWebContext ctx)
	{
		// A blank value passes; only content is checked.
		if (value == null || value.trim().isEmpty())
		{
			return null;
		}

		// The pattern ignores case, so "X12" and "EXT 12" are accepted too. Group 1 must hold at
		// least one digit.
		Matcher matcher = PHONE_FORMAT.matcher(value.trim());
		if (!matcher.matches())
		{
			return ctx.bind(I18N_BAD_PHONE_NUMBER);
		}

		int digits = 0;
		// Only digits of the number are counted, not those of the extension. For example, "(555)
		// 123-4567 x12" counts 10.
		String number = matcher.group(1);
		for (int i = 0; i < number.length(); i++)
		{
			if (Character.isDigit(number.charAt(i)))
			{
				digits++;
			}
		}

		boolean valid;
		if (isNorthAmerican())
		{
			// A leading country code of 1 is allowed, written as "1" or "+1".
			String first = number.replaceAll("[^0-9]", "").substring(0, 1); //$NON-NLS-1$ //$NON-NLS-2$
			// group 1 holds at least one digit, so substring cannot fail. "+1 555 123 4567" has 11
			// digits starting with 1 and passes; "2 555 123 4567" fails.
			valid = digits == NANP_DIGITS || (digits == NANP_DIGITS + 1 && "1".equals(first)); //$NON-NLS-1$
		}
		else
		{
			// Inclusive bounds: 4 and 15 digits pass, 3 and 16 fail. A null country lands here.
			valid = digits >= MIN_DIGITS && digits <= MAX_DIGITS;
		}
		return valid ? null : ctx.bind(I18N_BAD_PHONE_NUMBER);
	}

	private boolean isNorthAmerican()
	{
		// Trimmed and upper-cased, so " us" counts as US.
		String c = (country == null) ? "" : country.trim().toUpperCase(Locale.ROOT); //$NON-NLS-1$
		return "US".equals(c) || "CA".equals(c); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
