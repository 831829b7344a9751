package com.ibm.servicestation.web.ui.validation;

import com.ibm.servicestation.web.IWebContext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Checks a postal code for the country set with setCountry (an ISO 3166 two-letter code). Some
 * countries have a known format; for the others a code of up to 10 letters, digits, spaces and
 * hyphens is accepted. An empty value passes, since many countries have no postal codes; pair with
 * CheckRequired when it is needed.
 */
public class CheckPostalCode extends InputValidator
{
	/* internationalized error messages */
	private static final String I18N_BAD_POSTAL_CODE = "postalCodeValidationBadPostalCode"; //$NON-NLS-1$

	/**
	 * 1 to 10 characters, starting and ending with a letter or digit. "AB-1234 C" passes; "-123"
	 * and 11-character codes fail.
	 */
	private static final Pattern GENERIC_FORMAT = Pattern.compile("[A-Za-z0-9](?:[A-Za-z0-9 -]{0,8}[A-Za-z0-9])?"); //$NON-NLS-1$

	/** Known formats by upper-case country code. */
	private static final Map<String, Pattern> FORMATS = new HashMap<>();

	/**
	 * Filled once when the class loads and only read afterwards. The keys are upper case to match
	 * the normalised country in validate.
	 */
	static
	{
		Pattern fiveDigits = Pattern.compile("\\d{5}"); //$NON-NLS-1$
		Pattern sixDigits = Pattern.compile("\\d{6}"); //$NON-NLS-1$
		Pattern fourDigits = Pattern.compile("\\d{4}"); //$NON-NLS-1$
		// "12345" or "12345-6789"; "123456789" without the hyphen fails.
		FORMATS.put("US", Pattern.compile("\\d{5}(?:-\\d{4})?")); //$NON-NLS-1$ //$NON-NLS-2$
		// Letters of either case with at most one space, e.g. "k1a 0b1" or "K1A0B1".
		FORMATS.put("CA", Pattern.compile("[A-Za-z]\\d[A-Za-z] ?\\d[A-Za-z]\\d")); //$NON-NLS-1$ //$NON-NLS-2$
		// Covers forms such as "M1 1AE" and "SW1A 1AA"; the space is optional.
		FORMATS.put("GB", Pattern.compile("[A-Za-z]{1,2}\\d[A-Za-z\\d]? ?\\d[A-Za-z]{2}")); //$NON-NLS-1$ //$NON-NLS-2$
		FORMATS.put("NL", Pattern.compile("\\d{4} ?[A-Za-z]{2}")); //$NON-NLS-1$ //$NON-NLS-2$
		// "123-4567" or "1234567".
		FORMATS.put("JP", Pattern.compile("\\d{3}-?\\d{4}")); //$NON-NLS-1$ //$NON-NLS-2$
		FORMATS.put("BR", Pattern.compile("\\d{5}-?\\d{3}")); //$NON-NLS-1$ //$NON-NLS-2$
		FORMATS.put("DE", fiveDigits); //$NON-NLS-1$
		FORMATS.put("FR", fiveDigits); //$NON-NLS-1$
		FORMATS.put("IT", fiveDigits); //$NON-NLS-1$
		FORMATS.put("ES", fiveDigits); //$NON-NLS-1$
		FORMATS.put("MX", fiveDigits); //$NON-NLS-1$
		FORMATS.put("CN", sixDigits); //$NON-NLS-1$
		FORMATS.put("IN", sixDigits); //$NON-NLS-1$
		FORMATS.put("AU", fourDigits); //$NON-NLS-1$
		FORMATS.put("CH", fourDigits); //$NON-NLS-1$
		FORMATS.put("AT", fourDigits); //$NON-NLS-1$
		FORMATS.put("BE", fourDigits); //$NON-NLS-1$
		FORMATS.put("DK", fourDigits); //$NON-NLS-1$
	}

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

		// A null or unlisted country falls back to the generic format. "gb " finds GB.
		String code = (country == null) ? "" : country.trim().toUpperCase(Locale.ROOT); //$NON-NLS-1$
		Pattern format = FORMATS.getOrDefault(code, GENERIC_FORMAT);
		// Only the outer blanks are trimmed, so "1234  AB" with two spaces fails for NL.
		if (format.matcher(value.trim()).matches())
		{
			return null;
		}
		return ctx.bind(I18N_BAD_POSTAL_CODE);
	}
}
