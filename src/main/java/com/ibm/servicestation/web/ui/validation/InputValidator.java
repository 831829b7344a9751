package com.ibm.servicestation.web.ui.validation;

import com.ibm.servicestation.web.IWebContext;

import java.util.Locale;

/**
 * Base class of the input validators. A validator checks one text value and answers null when the
 * value is valid, otherwise a message for the user that is looked up through the web context.
 */
public abstract class InputValidator
{
	/**
	 * Checks a value.
	 *
	 * @param value the value to check; some validators accept null
	 * @param locale the locale of the user, or null for the default locale
	 * @param ctx the web context, used to look up the message
	 * @return null when the value is valid, otherwise the message for the user
	 */
	public abstract String validate(String value, Locale locale, IWebContext ctx);

	/**
	 * Checks a value in the locale of the request.
	 *
	 * @param value the value to check
	 * @param ctx the web context; a null context gives the default locale
	 * @return null when the value is valid, otherwise the message for the user
	 */
	public String validate(String value, IWebContext ctx)
	{
		// The locale comes from the context, so the same value can be checked differently per
		// request.
		return validate(value, ctx == null ? null : ctx.getLocale(), ctx);
	}

	/**
	 * Answers whether the character is an ASCII letter or an ASCII digit.
	 */
	protected boolean isAlphaNumeric(char c)
	{
		// ASCII only: 'é' and non-ASCII digits answer false, unlike Character.isLetterOrDigit.
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
	}

	/**
	 * Answers whether the value contains a white space character anywhere. Null has none.
	 */
	protected boolean isSpaces(String value)
	{
		if (value == null)
		{
			return false;
		}
		for (int i = 0; i < value.length(); i++)
		{
			// isWhitespace includes tabs and line breaks but not the non-breaking space.
			if (Character.isWhitespace(value.charAt(i)))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Answers whether the value starts or ends with a white space character. Null and the empty
	 * string do not.
	 */
	protected boolean isLeadingTrailingSpaces(String value)
	{
		if (value == null || value.isEmpty())
		{
			return false;
		}
		// Only the first and last chars are tested, so interior spaces are allowed. For a one-char
		// value, both tests read the same char.
		return Character.isWhitespace(value.charAt(0))
				|| Character.isWhitespace(value.charAt(value.length() - 1));
	}
}
