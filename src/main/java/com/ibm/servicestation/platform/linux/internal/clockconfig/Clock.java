/*
 * Holds the clock settings from a configuration dictionary (NTP flag, DST auto-adjust flag, time
 * zone) and publishes itself as an OSGi IClock service. The constructor and each later
 * setProperties call read the same three keys. When a zone string is present, they also change the
 * JVM default time zone. They then either register the service or push the new properties to the
 * existing registration. After close has cleared the registration, the next setProperties call
 * registers the service again.
 */
package com.ibm.servicestation.platform.linux.internal.clockconfig;

import com.ibm.servicestation.clock.IClock;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.platform.linux.Activator;
import com.ibm.servicestation.utils.Duration;

import java.lang.invoke.MethodHandles;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

public class Clock implements IClock {
    final static String COPYRIGHT
    = "Example Vendor Confidential\n"
    + "Technical Support Appliance Version 2 Release 11 Modification 0\n"
    + "(C) Copyright Example Vendor 2011, 2022";

    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /**
     * Returns the JVM default zone, and setProperties replaces that default. So once a zone has
     * been configured, this returns the configured zone rather than whatever the JVM started with.
     */
    public static TimeZone getDetectedTimeZone() {
        return TimeZone.getDefault();
    }

    private static void showAllTZ() {
        showTZ(TimeZone.getAvailableIDs(), false);
    }

    private static void showTZ(int rawOffset) {
        showTZ(TimeZone.getAvailableIDs(rawOffset), true);
    }

    /**
     * Prints each zone ID with its display name and raw offset to standard output. With limit set,
     * only three-letter IDs and IDs under "Etc/" are printed, so showTZ(3600000) lists only the
     * short and Etc aliases among the zones one hour ahead of UTC.
     */
    private static void showTZ(final String[] ids, boolean limit) {
        if (ids != null) {
            for (String id : ids) {
                TimeZone zone = TimeZone.getTimeZone(id);
                boolean b = true;
                if (limit) {
                    b = (id.length() == 3) || id.startsWith("Etc/");
                }
                if (b) {
                    Duration d = new Duration(0L, zone.getRawOffset());
                    System.out.println("TZ = " + id + " [name=" + zone.getDisplayName() + ", raw=" + zone.getRawOffset() + ",d=" + d);
                }
            }
        }
    }

    private boolean alive_ = true;

    private ServiceRegistration<?> registration_;

    /**
     * Written into every property dictionary as service.pid before registering or updating the
     * service.
     */
    private final String pid_;

    /**
     * Null only until the first setProperties call finishes, because that call falls back to the
     * JVM default zone when no zone string is configured.
     */
    private TimeZone timeZone_;

    /**
     * The wrappers stay null when their key is absent, and the getters below treat null the same
     * as false.
     */
    private Boolean ntp_;
    private Boolean dst_;

    private static Set<Job> jobs = new HashSet<>();

    /**
     * Registration happens here through setProperties, so the Activator's bundle context must
     * already be available when a Clock is built.
     */
    public Clock(String pid, Dictionary<String, Object> props) {
        pid_ = pid;

        setProperties(props);
    }

    public void close() {
        alive_ = false;

        if (registration_ != null) {
            registration_.unregister();
            registration_ = null;
        }
    }

    public String getDetectedTimeZoneName() {
        final TimeZone timeZone = getDetectedTimeZone();
        if (timeZone == null) {
            return null;
        }
        // Picks the daylight or standard long name by whether the current instant falls in
        // daylight time in that zone.
        return timeZone.getDisplayName(timeZone.inDaylightTime(new Date()), TimeZone.LONG);
    }

    @Override
    public Calendar getLocalTime() {
        if (timeZone_ == null) {
            return null;
        }
        // A fresh calendar set to the current instant in the configured zone; after construction
        // timeZone_ is non-null, so callers such as the health check get a value.
        return Calendar.getInstance(timeZone_);
    }

    @Override
    public TimeZone getTimeZone() {
        return timeZone_;
    }

    @Override
    public String getTimeZoneName() {
        if (timeZone_ == null) {
            return null;
        }
        // Uses the standard-time long name in the default locale, even during daylight time,
        // unlike getDetectedTimeZoneName.
        return timeZone_.getDisplayName();
    }

    @Override
    public boolean isUsesNtpServer() { 
        return Boolean.TRUE.equals(ntp_);
    }

    @Override
    public boolean isDSTAutoAdjust() {
    	return Boolean.TRUE.equals(dst_);
    }
    
    /**
     * Mutates the caller's dictionary by adding service.pid. A non-Boolean value for either flag
     * key throws ClassCastException before any zone or registration work happens.
     */
    public void setProperties(Dictionary<String, Object> props) {
        boolean timeZoneChange;

        timeZoneChange = false;

        props.put(Constants.SERVICE_PID, pid_);

        // ntp handled in enclosing configuration

        ntp_ = (Boolean) props.get("clock.ntp.enable");

        // dst handled in enclosing configuration

        dst_ = (Boolean) props.get("clock.dst.auto");

        // timeZone

        final Object prop;

        prop = props.get("clock.timezone");
        if (prop instanceof String) {
            final TimeZone tz1;
            final String tzString;
            ClockUtils clockUtils;


            tz1 = timeZone_;
            
            clockUtils = new ClockUtils();

            if (tz1 != null) {
                logger.debug("Current TZ: " + tz1.getDisplayName());
            }

            // dst_ is unboxed for this call, so a zone string without a clock.dst.auto value
            // throws NullPointerException. With auto-adjust off, IDs listed in ClockUtils are
            // swapped, for example "EET" becomes "Etc/GMT-2".
            tzString = clockUtils.mapTimeZone((String) prop, dst_);
            logger.debug("TZ string: " + tzString);

            timeZone_ = TimeZone.getTimeZone(tzString);
            // A change is flagged only when a zone was already set and differs, so the first
            // configured zone never counts as a change.
            if ((tz1 != null) && !tz1.equals(timeZone_)) {
                logger.debug("Time zone change");

                timeZoneChange = true;
            }

            // Both the JVM default and user.timezone are updated, so code in the same JVM that
            // uses the default zone sees the configured one.
            TimeZone.setDefault(timeZone_);
			System.setProperty("user.timezone", tzString);
        }

        if (timeZone_ == null) {
            timeZone_ = getDetectedTimeZone();
        }
            
        // The first call registers the service. Later calls reuse the same registration so
        // listeners see a property change rather than a new service.
        if (registration_ == null) {
            registration_ = Activator.getContext().registerService(IClock.class.getName(), this, props);
        }
        else {
            registration_.setProperties(props);
        }
    }
}
