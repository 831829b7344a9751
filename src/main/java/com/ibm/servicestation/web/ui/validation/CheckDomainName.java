package com.ibm.servicestation.web.ui.validation;

import com.ibm.servicestation.web.IWebContext;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A shared, stateless validator for dot-separated domain names.
 */
public class CheckDomainName extends InputValidator
{
    static final String COPYRIGHT = "IBM Confidential\n"
            + "Technical Support Appliance Version 2 Release 11 Modification 0"
            + "\n(C) Copyright IBM Corp. 2011, 2022";

    /* internationalized error messages */
    private final String I18N_BAD_SPACES = "domainNameValidationBadSpaces";
    private final String I18N_BAD_DOMAIN_NAME =
            "domainNameValidationBadDomainName";

    private final static CheckDomainName instance = new CheckDomainName();


    public static CheckDomainName instance()
    {
        return instance;
    }

    /**
     * Check for correctness of format of host name consisting of domains.
     * This is a purely syntactic test: the host name does not have to
     * resolve. The conditions tested are:
     * 1. Only the hyphen, the period and alphanumeric characters are permitted.
     * 2. Labels may not begin or end with a hyphen.
     * 3. Labels may not be empty.
     * 4. Label length limits are not enforced.
     *
     */
    @Override
    public String validate(String value, Locale locale, IWebContext ctx)
    {
        if (isLeadingTrailingSpaces(value))
        {
            return ctx.bind(I18N_BAD_SPACES);
        }

        int sz = value.length();
        // Only '-', '.' and characters accepted by isAlphaNumeric pass. The first other character,
        // such as '_' or a space, ends the check.
        for (int i = 0; i < sz; i++)
        {
            char ch = value.charAt(i);
            if (ch == '-' || ch == '.')
            {
                continue;
            }

            if (isAlphaNumeric(ch))
            {
                continue;
            }

            return ctx.bind(I18N_BAD_DOMAIN_NAME);
        }

        // The limit of -1 keeps empty trailing labels. So "a.b." splits into "a", "b", "" and is
        // rejected, and ".a" and "a..b" are rejected as well.
        String[] labelArray = value.split(Pattern.quote("."), -1);
        for (String label : labelArray)
        {
            // Catches labels such as "-a", or the "a-" in "x.a-.y".
            if (label.startsWith("-") || label.endsWith("-"))
            {
                return ctx.bind(I18N_BAD_DOMAIN_NAME);
            }
            else if (label.isEmpty())
            {
                return ctx.bind(I18N_BAD_DOMAIN_NAME);
            }
        }
        return null;
    }

}
