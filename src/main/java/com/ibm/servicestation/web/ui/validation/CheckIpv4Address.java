package com.ibm.servicestation.web.ui.validation;

import com.ibm.servicestation.web.IWebContext;

import java.util.Locale;

/**
 * A shared, stateless validator for dotted-quad addresses.
 */
public class CheckIpv4Address extends InputValidator
{
    static final String COPYRIGHT = "IBM Confidential\n"
            + "Technical Support Appliance Version 2 Release 11 Modification 0"
            + "\n(C) Copyright IBM Corp. 2011, 2022";

    private final static CheckIpv4Address instance = new CheckIpv4Address();

    /* internationalized error messages */
    private final static String I18N_NO_SPACES = "ipValidateInvalidNoSpaces";
    private final static String I18N_NO_START_WITH_DOT =
        "ipValidateInvalidStartWithDot";
    private final static String I18N_NO_END_WITH_DOT =
        "ipValidateInvalidEndWithDot";
    private final static String I18N_NO_FOUR_PARTS =
        "ipValidateInvalid4Integers";
    private final static String I18N_NON_NUMERIC_BYTE =
        "ipValidateInvalidNonNumericByte";
    private final static String I18N_NUMBERIC_NOT_IN_RANGE =
        "ipValidateInvalidByteRange";


    public static CheckIpv4Address instance()
    {
        return instance;
    }

    /**
     * Check for correctness of format of dotted-quad IPV4 address. The
     * conditions tested are:
     * 1. Address consists of 4 dot-separated decimal integers.
     * 2. Each integer lies within the range [0-255].
     *
     */
    @Override
    public String validate(String value, Locale locale, IWebContext ctx)
    {
        /* check for leading / trailing white space */
        if (isSpaces(value))
        {
            return ctx.bind(I18N_NO_SPACES);
        }

        /* check for leading / trailing . */
        if (value.startsWith("."))
        {
            return ctx.bind(I18N_NO_START_WITH_DOT);
        }
        if (value.endsWith("."))
        {
            return ctx.bind(I18N_NO_END_WITH_DOT);
        }

        /* check for exactly 4 dot-separated integers */
        String[] parts = value.split("\\." );
        // Leading and trailing dots are already rejected, so no empty part appears at either end.
        // An inner empty part, as in "1..2.3", still counts toward the four and then fails the
        // digit test.
        if (parts.length != 4)
        {
            return ctx.bind(I18N_NO_FOUR_PARTS);
        }

        /* check each token */
        for (String part : parts)
        {
            // In Java, \d matches only 0-9, so signs and spaces fail here. Leading zeros pass, and
            // "010" reads as 10.
            if (!part.matches("\\d+" ))
            {
                /* not a numeric integer */
                return ctx.bind(I18N_NON_NUMERIC_BYTE);
            }

            int num = -1;
            // \d+ has no length bound, so a part such as "99999999999" overflows int. parseInt
            // then throws, and the part is reported as out of range.
            try
            {
                num = Integer.parseInt(part);
            }
            catch (Exception e)
            {
                 return ctx.bind(I18N_NUMBERIC_NOT_IN_RANGE);
            }

            if (num < 0 || num > 255)
            {
                return ctx.bind(I18N_NUMBERIC_NOT_IN_RANGE);
            }
        }

        return null;
    }
}
