package com.ibm.servicestation.web.ui.validation;

import com.ibm.servicestation.web.IWebContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Checks a state or province for the country set with setCountry (an ISO 3166 two-letter code).
 * The value may hold letters, digits, spaces, '.', '-' and apostrophes, up to 128 characters (the
 * limit of a certificate's state attribute), with no leading or trailing spaces. For the United
 * States and Canada a two-letter value must be a known state or province abbreviation. An empty
 * value passes; pair with CheckRequired when it is needed.
 */
public class CheckState extends InputValidator
{
	/* internationalized error messages */
	private static final String I18N_BAD_STATE = "stateValidationBadState"; //$NON-NLS-1$
	private static final String I18N_BAD_SPACES = "stateValidationBadSpaces"; //$NON-NLS-1$

	private static final int MAX_LENGTH = 128;

	/** United States postal abbreviations, with the District of Columbia and the territories. */
	private static final Set<String> US_CODES = new HashSet<>(Arrays.asList(
			"AL", "AK", "AZ", "AR", "CA", "CO", "CT", "DE", "FL", "GA", "HI", "ID", "IL", "IN", "IA", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$ //$NON-NLS-15$
			"KS", "KY", "LA", "ME", "MD", "MA", "MI", "MN", "MS", "MO", "MT", "NE", "NV", "NH", "NJ", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$ //$NON-NLS-15$
			"NM", "NY", "NC", "ND", "OH", "OK", "OR", "PA", "RI", "SC", "SD", "TN", "TX", "UT", "VT", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$ //$NON-NLS-15$
			"VA", "WA", "WV", "WI", "WY", "DC", "AS", "GU", "MP", "PR", "VI", "UM", "AA", "AE", "AP")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$ //$NON-NLS-15$

	/** Canadian province and territory abbreviations. */
	private static final Set<String> CA_CODES = new HashSet<>(Arrays.asList(
			"AB", "BC", "MB", "NB", "NL", "NS", "NT", "NU", "ON", "PE", "QC", "SK", "YT")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$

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
		if (value == null || value.trim().isEmpty())
		{
			return null;
		}
		// The outer-space check runs before the length and character checks, so a stray leading or
		// trailing space gets its own message.
		if (isLeadingTrailingSpaces(value))
		{
			return ctx.bind(I18N_BAD_SPACES);
		}
		// Length is counted in UTF-16 chars.
		if (value.length() > MAX_LENGTH)
		{
			return ctx.bind(I18N_BAD_STATE);
		}
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			// isLetterOrDigit accepts any Unicode letter or digit, so accented names pass. Tabs
			// and other whitespace inside the value are rejected, since only ' ' is allowed.
			if (!Character.isLetterOrDigit(c) && c != ' ' && c != '.' && c != '-' && c != '\'')
			{
				return ctx.bind(I18N_BAD_STATE);
			}
		}

		// A two-letter value in these countries is taken as an abbreviation; longer values are
		// names, which are not checked against a list.
		Set<String> codes = null;
		// The country is trimmed and upper-cased. Null or any other country gives no list, and
		// only the character rules apply.
		String c = (country == null) ? "" : country.trim().toUpperCase(Locale.ROOT); //$NON-NLS-1$
		if ("US".equals(c)) //$NON-NLS-1$
		{
			codes = US_CODES;
		}
		else if ("CA".equals(c)) //$NON-NLS-1$
		{
			codes = CA_CODES;
		}
		// Only values of exactly two chars are looked up, case-insensitively, so "on" passes for
		// CA. "N.Y" is not looked up. A two-digit value fails for US and CA.
		if (codes != null && value.length() == 2 && !codes.contains(value.toUpperCase(Locale.ROOT)))
		{
			return ctx.bind(I18N_BAD_STATE);
		}
		return null;
	}
}
