package com.ibm.servicestation.web.ui.validation;

import com.ibm.servicestation.web.IWebContext;

import java.util.Locale;

/**
 * Rejects common names that contain a comma or start with '#'. The instance holds no state and is
 * shared through instance().
 */
public class CheckCommonName extends InputValidator
{

    static final String COPYRIGHT =
            "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0"
                    + "\n(C) Copyright IBM Corp. 2011, 2022";

    /* Internationalized error messages */
    private static final String I18N_NO_COMMA =
            "commonNameValidationBadComma";

    private static final String I18N_INVALID_START_CHARACTER =
            "commonNameStartNumberSign";

    private final static CheckCommonName instance = new CheckCommonName();


    public static CheckCommonName instance()
    {
        return instance;
    }

    /*
     * Check the format of a Common Name.
     *
     * Conditions tested:
     *  1. The input string may not contain a comma.
     *  2. The input string may not start with a '#'.
     */
    @Override
    public String validate(String commonName, Locale locale, IWebContext ctx)
    {
        // The comma test runs first, so a name such as "#a,b" gets the comma message.
        if (commonName.contains(","))
        {
            return ctx.bind(I18N_NO_COMMA);
        }

        // The value must be non-empty, since charAt(0) is read without a length check.
        char c = commonName.charAt(0);
        if (Character.compare(c, '#') == 0)
        {
            return ctx.bind(I18N_INVALID_START_CHARACTER);
        }

        return null;
    }
}
