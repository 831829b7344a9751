package com.ibm.servicestation.web.ui.validation;

import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.forms.Form;

import java.util.Locale;

/**
 * A validator that needs the whole form, for example to compare a value with another field.
 * Field calls this method instead of {@link InputValidator#validate(String, Locale, IWebContext)}
 * on validators that implement it.
 */
public interface IFormValidator
{
	/**
	 * Checks a value of a field of the form.
	 *
	 * @param form the form that holds the field
	 * @param value the value to check
	 * @param locale the locale of the user, or null for the default locale
	 * @param ctx the web context, used to look up the message
	 * @return null when the value is valid, otherwise the message for the user
	 */
	String validate(Form form, String value, Locale locale, IWebContext ctx);
}
