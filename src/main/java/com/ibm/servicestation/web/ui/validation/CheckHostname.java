package com.ibm.servicestation.web.ui.validation;

import com.ibm.servicestation.web.IWebContext;

import java.util.Locale;

/**
 * A shared, stateless, purely syntactic host name validator.
 */
public class CheckHostname extends InputValidator
{

    static final String COPYRIGHT =
            "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0"
                    + "\n(C) Copyright IBM Corp. 2011, 2022";

    /* Internationalized error messages */
    private static final String I18N_NO_SPACES = "hostnameValidateNoSpaces";
    private static final String I18N_INVALID_CHARACTER =
            "hostnameValidateBadCharacter";
    private static final String I18N_INVALID_FIRST_CHARACTER =
            "hostnameValidateBadFirstCharacter";
    private static final String I18N_INVALID_LAST_CHARACTER =
            "hostnameValidateBadEndCharacter";
    private static final String I18N_INVALID_PERIODS =
            "hostnameValidateNoConsecutivePeriods";

    private final static CheckHostname instance = new CheckHostname();


    public static CheckHostname instance()
    {
        return instance;
    }

    /*
     * Check for correctness of format of host name. This is a purely syntactic
     * test, the host name does not have to resolve. The following characters
     * are allowed: alphabet, digits, -, _ and the period. The first character
     * must be alphanumeric; a trailing - or period and double periods are not
     * allowed.
     */
    @Override
    public String validate(String name, Locale locale, IWebContext ctx)
    {
        if (isSpaces(name))
        {
            return ctx.bind(I18N_NO_SPACES);
        }

        // The name must be non-empty, since charAt(0) is read without a length check. A leading
        // '-' or '.' gets the first-character message before the loop runs.
        char c = name.charAt(0);
        if (!isAlphaNumeric(c))
        {
            return ctx.bind(I18N_INVALID_FIRST_CHARACTER);
        }

        // This runs before the loop, so "a.." gets the last-character message rather than the
        // consecutive-periods one.
        if (name.endsWith(".") || name.endsWith("-"))
        {
            return ctx.bind(I18N_INVALID_LAST_CHARACTER);
        }

        int sz = name.length();
        // Holds the previous accepted character. 46 is the code of '.', so the test inside the
        // loop finds "..".
        int last = 0;
        for (int i = 0; i < sz; i++)
        {
            char ch = name.charAt(i);

            if (ch == '_' || ch == '-' || ch == '.' || isAlphaNumeric(ch))
            {
                if (ch == '.' && last == 46)
                {
                    return ctx.bind(I18N_INVALID_PERIODS);
                }
                last = ch;
                continue;
            }

            return ctx.bind(I18N_INVALID_CHARACTER);
        }
        return null;
    }
}
