/*
 * Rejects a ScopeSet name that contains a slash, backslash, single quote or double quote anywhere,
 * returning a bound message. A null result means the name is accepted. Callers share one instance.
 */
package com.ibm.servicestation.web.ui.validation;

import com.ibm.servicestation.web.IWebContext;

import java.util.Locale;

public class CheckScopeSetName extends InputValidator
{
    static final String COPYRIGHT = "IBM Confidential\n"
            + "Technical Support Appliance Version 2 Release 11 Modification 0"
            + "\n(C) Copyright IBM Corp. 2011, 2022";

    private final static CheckScopeSetName instance =
        new CheckScopeSetName();

    /* Characters that aren't allowed in a ScopeSet name */
    private static final String SLASH = "/";
    /**
     * The Java literal "\\" is one backslash character.
     */
    private static final String BACKSLASH = "\\";
    private static final String SINGLE_QUOTE = "'";
    private static final String DOUBLE_QUOTE = "\"";

    /* internationalized error messages */
    private static final String I18N_BAD_SCOPESET_NAME =
            "scopesetNameValidationBadCharacters";
    public static CheckScopeSetName instance()
    {
        return instance;
    }

    /* Verifies that the ScopeSet name contains none of the disallowed
       characters. */
    @Override
    public String validate(String value, Locale locale, IWebContext ctx)
    {
        // A single occurrence of any of the four characters fails the name, as in "a/b" or
        // "O'Brien". An empty string passes. value must not be null, since contains is called on
        // it directly.
        if (value.contains(SLASH)  || value.contains(BACKSLASH) ||
                value.contains(SINGLE_QUOTE) || value.contains(DOUBLE_QUOTE))
        {
            return ctx.bind(I18N_BAD_SCOPESET_NAME);
        }

        return null;
    }
}
