package com.ibm.servicestation.clock;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The system clock settings of the appliance, published as a service.
 */
public interface IClock {

	/**
	 * @return the current time in the configured time zone, or null when no time zone is known
	 */
	Calendar getLocalTime();

	/**
	 * @return the configured time zone, or null
	 */
	TimeZone getTimeZone();

	/**
	 * @return the display name of the configured time zone, or null
	 */
	String getTimeZoneName();

	/**
	 * @return true if the clock is adjusted for daylight saving time automatically
	 */
	boolean isDSTAutoAdjust();

	/**
	 * @return true if the clock is synchronised with an NTP server
	 */
	boolean isUsesNtpServer();
}
