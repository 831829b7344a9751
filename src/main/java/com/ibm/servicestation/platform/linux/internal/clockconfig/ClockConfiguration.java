/*
 * Receives clock configuration dictionaries, applies them to the Linux host through ClockUtils,
 * and keeps a Clock service in step with them. It also reports clock health. activate must run
 * first: it sets the alive flag and captures the component's pid and description, and updated
 * ignores calls before activate and after deactivate. A delivery that arrives while no Clock
 * exists only creates the Clock. Later deliveries write the time zone, manual date and time, and
 * NTP settings to the system and then refresh the Clock. getHealth reads that Clock to report
 * local time, UTC offset and DST mode.
 */
package com.ibm.servicestation.platform.linux.internal.clockconfig;

import com.ibm.esa.config.IManagedService;
import com.ibm.servicestation.health.Health;
import com.ibm.servicestation.health.IHealthConstants;
import com.ibm.servicestation.health.IHealthProvider;
import com.ibm.servicestation.health.MultiHealth;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.platform.linux.Messages;
import com.ibm.servicestation.utils.DateTimeFormat;
import com.ibm.servicestation.utils.StringHelper;

import java.lang.invoke.MethodHandles;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Constants;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;

public class ClockConfiguration implements IManagedService, IHealthProvider, IHealthConstants {
    final static String COPYRIGHT
    = "Example Vendor Confidential\n"
    + "Technical Support Appliance Version 2 Release 11 Modification 0\n"
    + "(C) Copyright Example Vendor 2011, 2022";

    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /**
     * True only between activate and deactivate; updated returns quietly when false.
     */
    private boolean alive_;
    private String pid_, desc_;
    private Clock clock_;

    protected void activate(ComponentContext ctx) {
        alive_ = true;

        Dictionary< ?, ?> properties = ctx.getProperties();
        pid_ = (String) properties.get(Constants.SERVICE_PID);
        desc_ = (String) properties.get(Constants.SERVICE_DESCRIPTION);
    }

    protected final void checkAlive() {
        if (!alive_) {
            // Reports the component pid in the message, so activate must have run for the pid to
            // be set.
            throw new IllegalStateException(NLS.bind(Messages.no_service, pid_));
        }
    }

    /**
     * Closing the Clock unregisters its IClock service. Clearing alive_ first makes any later
     * updated call return before it can recreate the Clock.
     */
    protected void deactivate(ComponentContext ctx) {

        // finalization: unregister service
        if (logger.isDebugEnabled()) {
            logger.debug(NLS.bind(Messages.service_deactivate, this));
        }

        alive_ = false;

        if (clock_ != null) {
            clock_.close();
            clock_ = null;
        }
    }

    /**
     * Returns SEVERE until updated has created a Clock. After that it returns an OK group of three
     * entries: local time, time zone offset and DST mode.
     */
    @Override
    public Health getHealth() {
        final MultiHealth issues;
        String ts;
        String utcOffset;
        String labelDST;	
        long utcOffsetinMs;

        if (clock_ == null) {
            return new Health(Health.SEVERE, "clock", 0, Messages.health_clock_not_configured, "labelHealthClockNotConfigured", null);
        }

        issues = new MultiHealth("clock", 0, Messages.health_ok);

        ts = DateTimeFormat.Compact.format(clock_.getLocalTime());
        // The raw offset ignores daylight saving, so the shown offset stays the same all year.
        utcOffsetinMs = clock_.getTimeZone().getRawOffset() ;
        // Hours come from the absolute offset and minutes are what remains after those hours. For
        // -18000000 ms this gives 5 hours and 300-300=0 minutes, so "(GMT-05:00) "; 19800000 ms
        // gives "(GMT+05:30) ". A zero offset prints "+".
        utcOffset = String.format("(GMT%s%02d:%02d) ",
            		utcOffsetinMs >=0L ? "+" : "-",
            		TimeUnit.MILLISECONDS.toHours(Math.abs(utcOffsetinMs)),
            		TimeUnit.MILLISECONDS.toMinutes(Math.abs(utcOffsetinMs)) 
            		- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(Math.abs(utcOffsetinMs))) 
            		);
 
        if (clock_.isUsesNtpServer()) {
            issues.add(new Health(Health.OK, "clock", 0, NLS.bind(Messages.health_internet_time, ts), "labelHealthInternetTime", StringHelper.strToArray(ts)));
        }
        else {
            issues.add(new Health(Health.OK, "clock", 0, NLS.bind(Messages.health_local_time, ts), "labelHealthLocalTime", StringHelper.strToArray(ts)));
        }

        // The message packs a label key, the offset text and a $(TIMEZONE) placeholder separated
        // by "||"; the offset is also passed as the argument array.
        issues.add(new Health(Health.OK, "clock", 0, "labelHealthTimezone||" + utcOffset + "||$(TIMEZONE)", "labelHealthTimezone", StringHelper.strToArray(utcOffset)));


        labelDST=clock_.isDSTAutoAdjust()?"labelHealthDstAutomaticConfig":"labelHealthDstManualConfig";
        issues.add(new Health(Health.OK, "clock", 0,
        		NLS.bind(Messages.health_dst_config, clock_.isDSTAutoAdjust() ? Messages.health_dst_automatic : Messages.health_dst_manual),labelDST,null));
        	 
        	 
        return issues;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();

        builder.append("ClockConfiguration [pid=");
        builder.append(pid_);
        builder.append("]");

        return builder.toString();
    }

    @Override
    public synchronized void updated(Dictionary props) throws ConfigurationException {
        if (!alive_) {
            return; // quiet return, race with deactivation, ignore
        }

        if (logger.isDebugEnabled()) {
            logger.debug(NLS.bind(Messages.service_updated, this, props));
        }

        // A null dictionary becomes empty and skips all host changes. The Clock is still created
        // or updated, carrying only the pid and the description.
        if (props == null) {
            props = new Hashtable();
        }
        else if (clock_ != null) { // have config so can proceed to configure

            String date = (String) props.get("clock.date");
            String time = (String) props.get("clock.time");
            // A missing flag counts as false, so absent NTP settings lead to NTP being turned off
            // below.
            boolean dst = Boolean.TRUE.equals(props.get("clock.dst.auto"));
            boolean ntp = Boolean.TRUE.equals(props.get("clock.ntp.enable"));
            String timezone = (String) props.get("clock.timezone");
            String ntpServ1 = (String) props.get("clock.ntp.server1");
            String ntpServ2 = (String) props.get("clock.ntp.server2");
            
            ClockUtils clockUtils = new ClockUtils();

            if (timezone != null) {
                logger.debug("Setting time zone.");
                clockUtils.setTimeZone(timezone, dst);
            }

            // The manual date and time are applied only when both are present and NTP is off; the
            // time zone is set first.
            if ((date != null) && (time != null) && (!ntp)) {
                logger.debug("Setting time and date.");
                clockUtils.setTimeAndDate(date, time);
            }
            
            logger.debug("Setting NTP configuration.");
            // Runs on every delivery, so a false flag removes ntp.conf and stops ntpd each time.
            clockUtils.setNTPServer(ntp, ntpServ1, ntpServ2);
        }

        // Added before the dictionary reaches the Clock, so the registered IClock service carries
        // the component's description.
        if (desc_ != null) {
            props.put(Constants.SERVICE_DESCRIPTION, desc_);
        }

        if (clock_ == null) {
            clock_ = new Clock(pid_, props);
        }
        else {
            clock_.setProperties(props);
        }
    }
}
