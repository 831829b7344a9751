package com.ibm.servicestation.web.ui.validation;

import com.ibm.servicestation.web.IWebContext;

import java.util.Locale;

/**
 * Validate either an IPv4 address or a hostname. If the trimmed input value
 * consists of nothing but decimal digits and dots, then it is assumed
 * to be an IPv4 address and the CheckIpv4Address validator is invoked.
 * Otherwise the input is assumed to be a hostname and the CheckHostname
 * validator is invoked.
 */
public class CheckIpv4OrHostname extends InputValidator
{
    static final String COPYRIGHT = "IBM Confidential\n"
            + "Technical Support Appliance Version 2 Release 11 Modification 0"
            + "\n(C) Copyright IBM Corp. 2011, 2022";

    private final static CheckIpv4OrHostname instance =
            new CheckIpv4OrHostname();

    public static CheckIpv4OrHostname instance()
    {
        return instance;
    }


    @Override
    public String validate(String value, Locale locale, IWebContext ctx)
    {
        // A null value gives no error, so requiring the field is left to CheckRequired.
        if (value != null)
        {
            String s = value.trim();
            int count = 0;
            int sz = s.length();
            // Counting stops at the first other character, so count equals sz only when every
            // character is a digit or a dot. An empty or blank value also goes to the IPv4 check.
            // Either validator receives the untrimmed value.
            for (int i = 0; i < sz; i++)
            {
                char c = s.charAt(i);
                if (c == '.' || Character.isDigit(c))
                    count++;
                else
                    break;
            }
            /* if all characters are either digits or dots, invoke IP validator */
            if (count == sz)
                return CheckIpv4Address.instance().validate(value, locale, ctx);
            else
                return CheckHostname.instance().validate(value, locale, ctx);
        }

        return null;
    }

}
