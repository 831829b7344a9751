package com.ibm.servicestation.web.ui.validation;

import com.ibm.servicestation.web.IWebContext;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Shared validator that needs name resolution at run time, unlike the purely syntactic checks.
 */
public class CheckKnownHostname extends InputValidator
{
    static final String COPYRIGHT = "IBM Confidential\n"
            + "Technical Support Appliance Version 2 Release 11 Modification 0"
            + "\n(C) Copyright IBM Corp. 2011, 2022";

    private final static CheckKnownHostname instance =
            new CheckKnownHostname();

    private final static String I18N_BAD_HOSTNAME_RESOLVE =
            "knownHostnameValidationBadResolve";

    public static CheckKnownHostname instance()
    {
        return instance;
    }

    /**
     * Check to see if the input name/address is valid at run-time. That is,
     * if the lookup is successful then this is a valid IP address/hostname.
     *
     * A failed lookup implies two possibilities for the user:
     * 1. A network resolution problem is preventing name lookup.
     * 2. A user error exists in the IP address or hostname.
     *
     */
    @Override
    public String validate(String name, Locale locale, IWebContext ctx)
    {
        try
        {
            // This may block on a DNS lookup. A literal IP address is only parsed. A null or empty
            // name gives the loopback address, so it passes.
            InetAddress.getByName(name);
        }
        catch (UnknownHostException e)
        {
            return ctx.bind(I18N_BAD_HOSTNAME_RESOLVE);
        }

        return null;
    }
}
