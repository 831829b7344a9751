/*
 * Trims the input and matches the whole address against one pattern, then checks that the part
 * before the @ does not start or end with a dot. It returns null on success, otherwise a bound
 * message key. Callers share one instance through instance().
 */
package com.ibm.servicestation.web.ui.validation;

import com.ibm.servicestation.web.IWebContext;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckEmailAddress extends InputValidator
{
    static final String COPYRIGHT =
            "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0"
                    + "\n(C) Copyright IBM Corp. 2011, 2022";

    private final static CheckEmailAddress instance = new CheckEmailAddress();

    Pattern EMAIL_FORMAT = Pattern.compile(
            "[\\w!#$%&'+/=?^_`{|}~\\-\\.]{1,300}@([\\w\\-]+\\.)+[\\w\\-]+");
    Pattern USER_DOMAIN_SEPARATE = Pattern.compile("[@]+");

    /* internationalized error messages */
    private static final String I18N_BAD_EMAIL_ADDRESS =
            "emailValidationBadEmailAddress";
    private static final String I18N_BAD_EMAIL_USER =
            "emailValidationBadEmailUser";

    public static CheckEmailAddress instance()
    {
        return instance;
    }

    /**
     * Check for correctness of format of email address. The user part
     * may not begin or end with a period.
     */
    @Override
    public String validate(String value, Locale locale, IWebContext ctx)
    {
        String email = value.trim();
        Matcher matcher = EMAIL_FORMAT.matcher(email);

        if (matcher.matches())
        {
            // Neither character class contains @, so a matched address holds exactly one @ and
            // result[0] is the whole user part.
            String[] result = USER_DOMAIN_SEPARATE.split(email);
            String user = result[0];
            if (user.startsWith(".") || user.endsWith("."))
            {
                return ctx.bind(I18N_BAD_EMAIL_USER);
            }

            return null;
        }
        else
        {
            return ctx.bind(I18N_BAD_EMAIL_ADDRESS);
        }
    }
}
