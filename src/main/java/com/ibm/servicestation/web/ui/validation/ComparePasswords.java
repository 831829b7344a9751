package com.ibm.servicestation.web.ui.validation;

import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.forms.Field;
import com.ibm.servicestation.web.ui.forms.Form;

import java.util.Locale;

/**
 * Checks that a password confirmation matches the password. The value to compare with is named by
 * compareTo: when the form has a field of that name, the value of that field is used; otherwise
 * compareTo itself is the value to compare with.
 */
public class ComparePasswords extends InputValidator implements IFormValidator
{
	/* internationalized error messages */
	private static final String I18N_NO_MATCH = "passwordValidationNoMatch"; //$NON-NLS-1$

	private String compareTo;

	public ComparePasswords()
	{
	}

	/**
	 * Returns the name of the field to compare with, or the value itself.
	 */
	public String getCompareTo()
	{
		return compareTo;
	}

	/**
	 * Sets the name of the field to compare with, or the value itself.
	 */
	public void setCompareTo(String compareTo)
	{
		this.compareTo = compareTo;
	}

	/**
	 * Compares the value with the field named compareTo, or with compareTo itself when the form
	 * has no such field.
	 */
	@Override
	public String validate(Form form, String value, Locale locale, IWebContext ctx)
	{
		// With no form or no compareTo, this falls back to the literal comparison. A null
		// compareTo then becomes "", so only an empty value matches.
		Field other = (form == null || compareTo == null) ? null : form.getField(compareTo);
		if (other == null)
		{
			return validate(value, locale, ctx);
		}
		// A field without a value gives null, which check treats as "".
		return check(value, other.getValue(String.class, null), ctx);
	}

	/**
	 * Compares the value with compareTo taken as the value itself.
	 */
	@Override
	public String validate(String value, Locale locale, IWebContext ctx)
	{
		return check(value, compareTo, ctx);
	}

	private static String check(String value, String expected, IWebContext ctx)
	{
		// An absent value and an empty one are the same: nothing was typed.
		String a = (value == null) ? "" : value; //$NON-NLS-1$
		String b = (expected == null) ? "" : expected; //$NON-NLS-1$
		// The comparison is exact and case-sensitive with no trimming, so a trailing space makes
		// the values differ.
		if (a.equals(b))
		{
			return null;
		}
		return ctx.bind(I18N_NO_MATCH);
	}
}
