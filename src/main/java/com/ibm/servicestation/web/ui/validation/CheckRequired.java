/*
 * Rejects a value that is null, empty or only whitespace, returning a bound message. It returns
 * null otherwise. Callers share one instance.
 */
package com.ibm.servicestation.web.ui.validation;

import com.ibm.servicestation.web.IWebContext;

import java.util.Locale;

public class CheckRequired extends InputValidator
{
    static final String COPYRIGHT = "IBM Confidential\n"
            + "Technical Support Appliance Version 2 Release 11 Modification 0"
            + "\n(C) Copyright IBM Corp. 2011, 2022";

    private final static CheckRequired instance = new CheckRequired();

    /* internationalized error messages */
    private static final String I18N_REQUIRED_FIELD_BLANK =
            "requiredValidationFieldBlank";

    public static CheckRequired instance()
    {
        return instance;
    }

    /* Verifies that input is neither null nor blank */
    @Override
    public String validate(String value, Locale locale, IWebContext ctx)
    {
        // trim removes only characters up to U+0020, so "   " and "\t" fail, but a value holding
        // only a non-breaking space passes.
        if (value == null || "".equals(value.trim()))
        {
            return ctx.bind(I18N_REQUIRED_FIELD_BLANK);
        }

        return null;
    }
}
