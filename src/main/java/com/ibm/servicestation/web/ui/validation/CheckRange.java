/*
 * Checks that a value parses as a long within inclusive bounds. The bounds can be set through the
 * constructor or the setters. The String setters fall back to 0 on text that is not a number.
 * Bounds may be given in either order, and each instance keeps its own mutable bounds.
 */
package com.ibm.servicestation.web.ui.validation;

import com.ibm.servicestation.web.IWebContext;

import java.util.Locale;

public class CheckRange extends InputValidator
{
    static final String COPYRIGHT = "IBM Confidential\n"
            + "Technical Support Appliance Version 2 Release 11 Modification 0"
            + "\n(C) Copyright IBM Corp. 2011, 2022";

    /**
     * Both bounds default to 0, so a no-argument instance accepts only "0" until its bounds are
     * set.
     */
    private long begin_;
    private long end_;


    /* internationalized error messages */
    private static final String I18N_BAD_RANGE = "rangeValidationOutOfRange";

    public CheckRange()
    {
    }

    public CheckRange(long begin, long end)
    {
        begin_ = begin;
        end_ = end;
    }


    public long getBegin()
    {
        return begin_;
    }


    public long getEnd()
    {
        return end_;
    }

    /**
     * For example, parse("12", 0) gives 12 and parse("abc", 0) gives 0.
     */
    private long parse(String v, long def)
    {
        try
        {
            return Long.parseLong(v);
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }


    public void setBegin(long begin)
    {
        begin_ = begin;
    }

    public void setBegin(String begin)
    {
        setBegin(parse(begin, 0));
    }

    public void setEnd(long end)
    {
        end_ = end;
    }

    public void setEnd(String end)
    {
        setEnd(parse(end, 0));
    }


    @Override
    public String validate(String value, Locale locale, IWebContext ctx)
    {
        // A null or empty value passes, so a mandatory field needs a separate required check.
        if (value == null || value.length() == 0)
            return null;

        // For begin 10 and end 1, min is 1 and max is 10. "5" passes, while "11" and "x" get the
        // message bound with 1 and 10.
        long min = Math.min(begin_, end_);
        long max = Math.max(begin_, end_);

        try
        {
            // Long.parseLong rejects " 5" and "5.0", so these fall through to the out-of-range
            // message.
            long v = Long.parseLong(value);
            if (min <= v && v <= max)
                return null;
        }
        catch (NumberFormatException e)
        {
            /* a non-numeric value is reported as out of range */
        }

        return ctx.bind(I18N_BAD_RANGE, min, max);
    }
}
