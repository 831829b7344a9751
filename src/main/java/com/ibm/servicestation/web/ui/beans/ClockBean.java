package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.web.ui.forms.Form;

import java.lang.invoke.MethodHandles;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class provide access to the "new-style" clock settings.
 */
public class ClockBean extends ConfigAdminDesignateBean {

    /** Copyright notice. */
    static final String COPYRIGHT = "Contoso Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Contoso Corp. 2011, 2022"; //$NON-NLS-1$

    /** Common logging. */
    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

  //
  // Form Attributes
  //
    /** Assignment method (<code>ntp</code> or <code>manual</code>). */
    private static final String ASSIGNMENT = "assignment"; //$NON-NLS-1$

    /** Used internally to detect external changes. */
    private static final String OLD_ASSIGNMENT = "oldAssignment"; //$NON-NLS-1$

    /** When {@link #ASSIGNMENT} is <code>manual</code>, the assigned manual date. */
    private static final String DATE = "date"; //$NON-NLS-1$

    /** For internal use only  used to detect external changes. */
    private static final String OLD_DATE = "oldDate"; //$NON-NLS-1$

    /** DST adjustment setting (auto or manual). */
    private static final String DST_ADJUST = "dst"; //$NON-NLS-1$

    /** Used for internal purposes only. */
    private static final String MANUAL = "manual"; //$NON-NLS-1$

    /** Used for internal purposes only. */
    private static final String AUTO = "auto"; //$NON-NLS-1$

    /** Used for internal purposes only. */
    private static final String NTP = "ntp"; //$NON-NLS-1$

    /** When {@link #ASSIGNMENT} is <code>ntp</code>, the primary NTP server. */
    private static final String SERVER1 = "server1"; //$NON-NLS-1$

    /** When {@link #ASSIGNMENT} is <code>ntp</code>, the backup NTP server. */
    private static final String SERVER2 = "server2"; //$NON-NLS-1$

    /** When {@link #ASSIGNMENT} is <code>manual</code> the currently assigned time. */
    private static final String TIME = "time"; //$NON-NLS-1$

    /** Used internally to detect external changes. */
    private static final String OLD_TIME = "oldTime"; //$NON-NLS-1$

    /** The name of the assigned timezone. */
    private static final String TIMEZONE = "timezone"; //$NON-NLS-1$

    /** {@link SimpleDateFormat} format used for date fields. */
    private static final String DATE_PATTERN = "MM/dd/yyyy"; //$NON-NLS-1$

    /** {@link SimpleDateFormat} format used for time fields. */
    private static final String TIME_PATTERN = "HH:mm:ss"; //$NON-NLS-1$

    /** {@link SimpleDateFormat} format used for date and time fields. */
    private static final String FULL_PATTERN = DATE_PATTERN + " " + TIME_PATTERN; //$NON-NLS-1$

    /**
     * Compares two strings.
     *
     * @param first the first string to compare (may be <code>null</code>)
     * @param second the second string to compare (may be <code>null</code>)
     * @return <code>true</code> if the two strings are non-null and equal
     */
    private static boolean equals(String first, String second) {
        // Null never matches, so a missing old value counts as a change.
        return ((null != first) && (null != second) && first.equals(second));
    }
    /**
     * Returns a new instance to manage STA clock settings.
     *
     * @return a new instance to manage STA clock settings
     */
    public static ClockBean getSystemClock() {
        return new ClockBean("com.ibm.servicestation.SystemClock"); //$NON-NLS-1$
    }

    /**
     * Instantiates a new bean class.
     *
     * @param pid the Configuration Admin PID to manage
     */
    public ClockBean(String pid) {
        super(pid);
    }

    /**
     * Returns the primary NTP server.
     *
     * @return the primary NTP server
     */
    public Object getNtpServer1() {
        return get("clock.ntp.server1"); //$NON-NLS-1$
    }

    /**
     * Returns the backup NTP server.
     *
     * @return the backup NTP server
     */
    public Object getNtpServer2() {
        return get("clock.ntp.server2"); //$NON-NLS-1$
    }

    /**
     * Returns the assigned timezone.
     *
     * @return the assigned timezone
     */
    public Object getTimezone() {
        return get("clock.timezone"); //$NON-NLS-1$
    }

    /**
     * Returns the NTP enablement setting.
     *
     * @return the NTP enablement setting
     */
    public Object getNtpServerEnabled() {
        return get("clock.ntp.enable"); //$NON-NLS-1$
    }

    /**
     * Returns the DST auto adjustment setting.
     *
     * @return the DST auto adjustment setting
     */
    public Object getDstAutoAdjust() {
        return get("clock.dst.auto"); //$NON-NLS-1$
    }

    //----------------------------------------------------------------------------
    //
    // Form State
    //
    //

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({ "boxing", "nls" })
    @Override
    public void populate(Form form) {

        //
        // Timezone
        //
        form.setValue(TIMEZONE, get("clock.timezone"));

        //
        // Manual or NTP?
        //
        Object b = get("clock.ntp.enable", Boolean.FALSE);
        // Anything but Boolean.TRUE, including a missing or string value, is treated as manual.
        if (Boolean.TRUE.equals(b)) {
            form.setValue(ASSIGNMENT, NTP);
            // The OLD_ values record what was shown, so update and isRebootRequired can tell what
            // the user edited.
            form.setValue(OLD_ASSIGNMENT, NTP);
            form.setValue(SERVER1, get("clock.ntp.server1"));
            form.setValue(SERVER2, get("clock.ntp.server2"));
        } else {
            form.setValue(ASSIGNMENT, MANUAL);
            form.setValue(OLD_ASSIGNMENT, MANUAL);
            DateFormat df = new SimpleDateFormat(DATE_PATTERN);
            DateFormat tf = new SimpleDateFormat(TIME_PATTERN);

            // Manual mode shows the current time in the zone named by the user.timezone property,
            // not the configured timezone.
            Calendar c = now();
            // Both formatters take the calendar, so they format in its zone rather than the JVM
            // default.
            tf.setCalendar(c);
            df.setCalendar(c);

            String time = tf.format(c.getTime());
            String date = df.format(c.getTime());

            form.setValue(TIME, time);
            form.setValue(DATE, date);

            form.setValue(OLD_TIME, time);
            form.setValue(OLD_DATE, date);
        }

        Object dst = get("clock.dst.auto", Boolean.FALSE);
        if (Boolean.TRUE.equals(dst)) {
            form.setValue(DST_ADJUST, AUTO);
        } else {
            form.setValue(DST_ADJUST, MANUAL);
        }
    }

    //----------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("nls")
    @Override
    public void update(Form form) {
        put("clock.timezone", form.getString(TIMEZONE));

        // A missing assignment counts as manual; any value other than manual or ntp leaves the
        // time and NTP keys untouched.
        String assign = form.getString(ASSIGNMENT, MANUAL);

        if (assign.equals(MANUAL)) {

            String newTime = form.getString(TIME);
            String newDate = form.getString(DATE);
            String oldTime = form.getString(OLD_TIME);
            String oldDate = form.getString(OLD_DATE);

            put("clock.ntp.enable", Boolean.FALSE);

            // If the shown date and time were left as they were, the keys are set to null so save
            // removes them and the stale page time is not written back.
            if (equals(newTime, oldTime) && equals(newDate, oldDate)) {
                put("clock.time", null);
                put("clock.date", null);
            } else {
                put("clock.time", newTime);
                put("clock.date", newDate);
            }
        } else if (assign.equals(NTP)) {
            put("clock.ntp.enable", Boolean.TRUE);
            put("clock.ntp.server1", form.getString(SERVER1));
            put("clock.ntp.server2", form.getString(SERVER2));
        }

        // Any value other than manual, including auto, turns automatic DST on.
        String dst = form.getString(DST_ADJUST, MANUAL);

        if (dst.equals(MANUAL)) {
            put("clock.dst.auto", Boolean.FALSE);
        } else {
            put("clock.dst.auto", Boolean.TRUE);
        }
    }

    /**
     * Returns <code>true</code> if the clock settings in the form changed enough to require a restart in order to pick them up.
     *
     * @param form the form to inspect
     * @return <code>true</code> if the settings changed enough to require a reboot
     */
    public static boolean isRebootRequired(Form form) {
        // Manual mode needs a reboot only when the date or time was edited; NTP mode only when
        // switching from manual.
        String assign = form.getString(ASSIGNMENT, MANUAL);
        if (assign.equals(MANUAL)) {

            String oldTime = form.getString(OLD_TIME);
            String oldDate = form.getString(OLD_DATE);
            String newTime = form.getString(TIME);
            String newDate = form.getString(DATE);

            DateFormat df = new SimpleDateFormat(FULL_PATTERN);

            Calendar oldTS = parse(df, oldDate, oldTime);
            Calendar newTS = parse(df, newDate, newTime);

            if (logger.isDebugEnabled()) {
                logger.debug("Old TS: " + oldTS + " New TS: " + newTS);
            }

            // If either stamp fails to parse, no reboot is reported.
            if ((null != newTS) && (null != oldTS) && !newTS.equals(oldTS)) {
                return true;
            }
        } else if (assign.equals(NTP)) {
            String old = form.getString(OLD_ASSIGNMENT);
            // assign is already ntp here, so this reduces to whether the form was previously
            // manual.
            return MANUAL.equals(old) && NTP.equals(assign);
        }

        return false;
    }

    /**
     * Returns the current date/time.
     *
     * @return the current date/time
     */
    private static Calendar now() {
        // An unrecognised zone ID yields GMT.
        TimeZone tz = TimeZone.getTimeZone(System.getProperty("user.timezone"));
        return Calendar.getInstance(tz);
    }

    /**
     * Parses the specified date and time and returns the result.
     *
     * @param df the format to use for parsing
     * @param date the date component to parse
     * @param time the time component to parse
     * @return the result of parsing the date and time (or <code>null</code> on error)
     */
    private static Calendar parse(DateFormat df, String date, String time) {
        try {
            // Date and time are joined with one space to match FULL_PATTERN; a null part becomes
            // "null" and fails to parse.
            Date d = df.parse(date + " " + time); //$NON-NLS-1$
            // The calendar from now() carries the user.timezone zone; setTime replaces only its
            // instant.
            Calendar c = now();
            c.setTime(d);

            return c;
        } catch (Exception e) {
            // do nothing
        }

        // Any parse failure ends here, which isRebootRequired treats as no change.
        return null;
    }
}
