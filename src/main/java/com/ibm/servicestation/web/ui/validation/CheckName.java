/*
 * Rejects a name with leading or trailing spaces, then scans every character for < or >. A null
 * result means the name is accepted. Callers share one instance through instance().
 */
package com.ibm.servicestation.web.ui.validation;

import com.ibm.servicestation.web.IWebContext;

import java.util.Locale;

public class CheckName extends InputValidator
{

    static final String COPYRIGHT =
            "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0"
                    + "\n(C) Copyright IBM Corp. 2011, 2022";

    private final static CheckName instance = new CheckName();

    /* List the internationalized error messages */
    private static final String I18N_BAD_NAME = "nameValidationBadName";

    private static final String I18N_BAD_LEADING_SPACES =
            "nameValidationBadSpaces";



    public static CheckName instance()
    {
        return instance;
    }

    /*
     * Check a name for leading/trailing spaces and the bad characters < and >.
     */
    @Override
    public String validate(String name, Locale locale, IWebContext ctx)
    {

        // Spaces are checked first, so " <a" reports the spaces message, not the bad-character
        // one.
        if (isLeadingTrailingSpaces(name))
        {
            return ctx.bind(I18N_BAD_LEADING_SPACES);
        }

        int sz = name.length();
        for (int i = 0; i < sz; i++)
        {
            char c = name.charAt(i);
            // Only the angle brackets are refused here. Other characters, such as quotes or
            // ampersands, pass.
            if (c == '<' || c == '>')
            {
                return ctx.bind(I18N_BAD_NAME);
            }
        }

        return null;
    }
}
