/*
 * Checks a date string in two passes: a pattern test for the MM/dd/yyyy shape, then a strict parse
 * that rejects dates that do not exist. A null result means the value is valid; any failure
 * returns the one bound message.
 */
package com.ibm.servicestation.web.ui.validation;

import com.ibm.servicestation.web.IWebContext;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckDate extends InputValidator
{
    static final String COPYRIGHT = "IBM Confidential\n"
            + "Technical Support Appliance Version 2 Release 11 Modification 0"
            + "\n(C) Copyright IBM Corp. 2011, 2022";

    private static final String I18N_BAD_SHORT_FORMAT =
            "dateValidationBadShortFormat";

    private static final String FORMAT = "MM/dd/yyyy";
    /**
     * Needs exactly two digits, two digits and four digits, so "1/5/2024" fails here even though
     * the formatter alone might accept it.
     */
    private static final Pattern DATE_FORMAT_PATTERN =
            Pattern.compile("(\\d{2})/(\\d{2})/(\\d{4})");

    @Override
    public String validate(String value, Locale locale, IWebContext ctx)
    {
        Matcher matcher = DATE_FORMAT_PATTERN.matcher(value);
        try
        {
            if (!matcher.matches())
            {
                return ctx.bind(I18N_BAD_SHORT_FORMAT);
            }
        }
        catch (Exception e)
        {
            return ctx.bind(I18N_BAD_SHORT_FORMAT);
        }

        DateFormat df = null;
        if (locale == null)
        {
            // The formatter is built on each call because SimpleDateFormat is not thread-safe and
            // the validator's state is not shared.
            df = new SimpleDateFormat(FORMAT);
        }
        else
        {
            df = new SimpleDateFormat(FORMAT, locale);
        }

        // With leniency off, "13/01/2024" or "02/30/2023" throws ParseException instead of rolling
        // over into a later month or year.
        df.setLenient(false);

        try
        {
            df.parse(value);
        }
        catch (ParseException e)
        {
            return ctx.bind(I18N_BAD_SHORT_FORMAT);
        }

        return null;
    }

}
