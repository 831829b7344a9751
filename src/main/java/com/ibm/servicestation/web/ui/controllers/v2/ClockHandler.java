/*
 * Serves the clock settings page: it reports the system clock configuration, validates and saves
 * changes, and acts on a restart request. _getClock loads the ClockBean and sends the current date
 * and time twice, as "old" values and, in manual mode, as editable values. _ajaxUpdate compares
 * those old values with the new ones to decide whether the time really changed and whether a
 * reboot is needed. It stages every request value in the bean, validates it, and saves only when
 * all checks pass; otherwise it returns per-field errors. _ajaxReboot then acts on the client's
 * chosen restart mode through the OSGi IControl service, and authorizeCommand gates all three
 * commands by permission.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.control.IControl;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.utils.Duration;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.ClockBean;
import com.ibm.servicestation.web.ui.controllers.V2Controller;
import com.ibm.servicestation.web.ui.validation.CheckDST;
import com.ibm.servicestation.web.ui.validation.CheckDate;
import com.ibm.servicestation.web.ui.validation.CheckIpv4OrHostname;
import com.ibm.servicestation.web.ui.validation.CheckKnownHostname;
import com.ibm.servicestation.web.ui.validation.CheckTime;
import com.ibm.servicestation.web.ui.validation.InputValidator;

import java.lang.invoke.MethodHandles;
import java.security.AccessControlException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;

import org.apache.wink.json4j.JSONObject;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Clock configuration.
 */
public class ClockHandler extends AbstractHandler
{
	public static final String COPYRIGHT =
		"IBM Confidential\n" +  //$NON-NLS-1$
		"Technical Support Appliance Version 2 Release 11 Modification 0\n" +  //$NON-NLS-1$
		"(C) Copyright IBM Corp. 2011, 2022";  //$NON-NLS-1$

	private final static Log  logger = Log.getLog(MethodHandles.lookup().lookupClass());

	// Messages

	private static final String I18N_NOT_ACQUIRED               = "labelClockNotAcquired";  //$NON-NLS-1$

	/**
	 * Message keys resolved through ctx.bind: NOT_ACQUIRED when loading fails, UPDATED and
	 * NOT_UPDATED after an update attempt, and MISSING_DATA when the reboot parameter is absent.
	 */
	private static final String I18N_UPDATED                    = "labelClockUpdated";  //$NON-NLS-1$

	private static final String I18N_NOT_UPDATED                = "labelClockNotUpdated";  //$NON-NLS-1$
	private static final String I18N_MISSING_DATA               = "labelV2MissingData";  //$NON-NLS-1$

	// Fields

	private static final String PARAMETER_ASSIGNMENT = "assignment";  //$NON-NLS-1$
	/**
	 * Request and payload field names. "auto", "manual" and "ntp" also serve as the values of the
	 * dst and assignment fields.
	 */
	private static final String PARAMETER_AUTO = "auto";  //$NON-NLS-1$
	private static final String PARAMETER_DATE = "date";  //$NON-NLS-1$
	private static final String PARAMETER_DST_ADJUST = "dst";  //$NON-NLS-1$
	/**
	 * The old* fields carry the values the client received from _getClock. _ajaxUpdate uses them
	 * to spot an unchanged time and to decide whether a reboot is needed.
	 */
	private static final String PARAMETER_OLD_ASSIGNMENT = "oldAssignment";  //$NON-NLS-1$
	private static final String PARAMETER_OLD_DATE = "oldDate";  //$NON-NLS-1$
	private static final String PARAMETER_OLD_TIME = "oldTime";  //$NON-NLS-1$
	private static final String PARAMETER_MANUAL = "manual";  //$NON-NLS-1$
	private static final String PARAMETER_NTP = "ntp";  //$NON-NLS-1$
	private static final String PARAMETER_SERVER1 = "server1";  //$NON-NLS-1$
	private static final String PARAMETER_SERVER2 = "server2";  //$NON-NLS-1$
	private static final String PARAMETER_TIME = "time";  //$NON-NLS-1$
	private static final String PARAMETER_TIMEZONE = "timezone";  //$NON-NLS-1$

	// Restart modes

	public static final String  AUTO_RESTART = "auto";  //$NON-NLS-1$
	/**
	 * Accepted values of the "reboot" parameter in _ajaxReboot. AUTO_RESTART restarts after
	 * RESTART_DELAY; USER_RESTART only marks a restart as required.
	 */
	public static final String  USER_RESTART = "user";  //$NON-NLS-1$
	/**
	 * Delay handed to IControl.restart in the auto restart mode.
	 */
	public static final Duration RESTART_DELAY = new Duration(0, 0, 0, 30);

	/**
	 * The date and time patterns format the values in _getClock. FULL_PATTERN parses them back in
	 * _ajaxUpdate after they are joined with one space, in the same order.
	 */
	private static final String DATE_PATTERN = "MM/dd/yyyy";  //$NON-NLS-1$
	private static final String TIME_PATTERN = "HH:mm:ss";  //$NON-NLS-1$
	private static final String FULL_PATTERN = DATE_PATTERN + ' ' + TIME_PATTERN;

	/**
	 * @param controller
	 */
	public ClockHandler(V2Controller controller)
	{
		super(controller);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.ibm.servicestation.web.ui.controllers.v2.AbstractHandler#authorizeCommand
	 * (java.lang.String)
	 */
	@Override
	public boolean authorizeCommand(String command) {
		// result starts false and the default case leaves userPermission null, so an unknown
		// command is refused without any permission check.
		boolean result = false;
		UserPermission userPermission = null;

		switch (command) {
		case "getClock":
			userPermission = new UserPermission("/admin/registration", Action.READ);
			break;
		case "ajaxUpdate":
			userPermission = new UserPermission("/admin/clock", Action.UPDATE);
			// Limits the state-changing commands to POST; the limit is set before the permission
			// check runs.
			setHttpAuthorizedMethods("POST");
			break;
		case "ajaxReboot":
			userPermission = new UserPermission("/admin/clock", Action.UPDATE);
			setHttpAuthorizedMethods("POST");
			break;

		default:
			result = false;
		}

		if (!result) {
			// UserContext.authorize signals refusal by throwing AccessControlException, which is
			// mapped to false rather than passed on.
			if (userPermission != null) {
				try {
					// Will throw AccessControlException if access fails
					UserContext.authorize(userPermission);
					result = true;
				} catch (AccessControlException ace) {
					result = false;
				}
			}
		}

		return result;
	}

	/**
	 * Get the clock configuration.
	 *
	 * @param ajaxResponse
	 */
	public void _getClock(AjaxResponse ajaxResponse)
	{
		// Setup
		IWebContext ctx = this.getWebContext();

		// Create clock bean
		ClockBean clock = ClockBean.getSystemClock();

		// Get the clock.
		boolean success = true;
		// Any Throwable from loading or formatting becomes a not-acquired error with success
		// false. Payload entries added before the failure stay in the response.
		try {
			// Load the existing settings from the system
			clock.load();

			// Set 'time' and 'date'
			DateFormat df = new SimpleDateFormat(DATE_PATTERN);
			DateFormat tf = new SimpleDateFormat(TIME_PATTERN);
			// The zone comes from the JVM's user.timezone property, not from the bean's
			// clock.timezone. Calendar.getInstance fixes one instant, so both c.getTime calls
			// format the same moment and the date and time agree.
			TimeZone tz = TimeZone.getTimeZone(System.getProperty("user.timezone"));
			Calendar c = Calendar.getInstance(tz);
			tf.setCalendar(c);
			df.setCalendar(c);
			String time = tf.format(c.getTime());
			String date = df.format(c.getTime());
			// The old values are sent in both modes so that a later update can compare against
			// them.
			ajaxResponse.addPayload("oldTime", time); //$NON-NLS-1$
			ajaxResponse.addPayload("oldDate", date); //$NON-NLS-1$

			// Set 'timezone'
			ajaxResponse.addPayload(PARAMETER_TIMEZONE, clock.get("clock.timezone"));

			// Set 'assignment'
			Object ntpServerEnable = clock.get("clock.ntp.enable", Boolean.FALSE);
			// The default of FALSE sends a missing key down the manual branch. NTP mode sends the
			// servers; manual mode sends the editable time and date.
			if (Boolean.TRUE.equals(ntpServerEnable)) {
				ajaxResponse.addPayload(PARAMETER_ASSIGNMENT, PARAMETER_NTP);
				ajaxResponse.addPayload(PARAMETER_OLD_ASSIGNMENT, PARAMETER_NTP);
				ajaxResponse.addPayload(PARAMETER_SERVER1, clock.get("clock.ntp.server1"));
				ajaxResponse.addPayload(PARAMETER_SERVER2, clock.get("clock.ntp.server2"));
			} else {
				ajaxResponse.addPayload(PARAMETER_ASSIGNMENT, PARAMETER_MANUAL);
				ajaxResponse.addPayload(PARAMETER_OLD_ASSIGNMENT, PARAMETER_MANUAL);
				ajaxResponse.addPayload(PARAMETER_TIME, time);  //$NON-NLS-1$
				ajaxResponse.addPayload(PARAMETER_DATE, date);  //$NON-NLS-1$
			}

			// Set 'dst'
			Object dstAutoAdjust = clock.get("clock.dst.auto", Boolean.FALSE);
			// A missing or non-TRUE dst key reports manual adjustment.
			if (Boolean.TRUE.equals(dstAutoAdjust)) {
				ajaxResponse.addPayload(PARAMETER_DST_ADJUST, PARAMETER_AUTO);
			} else {
				ajaxResponse.addPayload(PARAMETER_DST_ADJUST, PARAMETER_MANUAL);
			}
		} catch (Throwable t) {
			success = false;
			logger.error(Messages.unexpected_error, t);
			ajaxResponse.error(ctx.bind(I18N_NOT_ACQUIRED));
		}
		ajaxResponse.setSuccess(success);
	}

	/**
	 * Update the clock configuration.
	 *
	 * @param ajaxResponse
	 */
	public void _ajaxUpdate(AjaxResponse ajaxResponse) {
		
		IWebContext ctx = this.getWebContext();
		
		boolean rebootIsRequired = false;
		boolean success = true;

		// Changes are only staged with put on this bean; nothing reaches the system until
		// clock.save, which runs only after validation succeeds.
		ClockBean clock = ClockBean.getSystemClock();
		
		JSONObject errors = new JSONObject();

		// Get any incoming date and time values
		String newTime = getHttpParameter(PARAMETER_TIME);
		String newDate = getHttpParameter(PARAMETER_DATE);
		String oldTime = getHttpParameter(PARAMETER_OLD_TIME);
		// Any of these four parameters may be null when the client omits it.
		String oldDate = getHttpParameter(PARAMETER_OLD_DATE);

        // Update the system clock.
        try {
        	// Parse timezone first
        	clock.put("clock.timezone", this.getHttpParameter(PARAMETER_TIMEZONE));

        	// Parse assignment parameters
            String assign = this.getHttpParameter(PARAMETER_ASSIGNMENT);
            // A missing assignment counts as manual. A value other than manual or ntp changes no
            // NTP or time settings and skips the mode-specific validation.
            assign = (assign == null) ? PARAMETER_MANUAL : assign;
            // The unchanged case needs all four values non-null, with time and date each equal to
            // their old value. In every other case the new values are staged, even if null, and
            // validation below then judges them.
            if (assign.equals(PARAMETER_MANUAL)) {
				clock.put("clock.ntp.enable", Boolean.FALSE);

				// Times sent back unchanged are not saved.
				if (newTime != null && oldTime != null && newTime.equals(oldTime) && 
						newDate != null && oldDate != null && newDate.equals(oldDate)) {
					// Get rid of the old values.
					clock.put("clock.time", null);
					clock.put("clock.date", null);
				} else {
					// Set after the timezone.
					clock.put("clock.time", newTime);
					clock.put("clock.date", newDate);
				}
            } else if (assign.equals(PARAMETER_NTP)) {
            	// The server names are staged straight from the request and validated later from
            	// the bean.
            	clock.put("clock.ntp.enable", Boolean.TRUE);
            	clock.put("clock.ntp.server1", this.getHttpParameter(PARAMETER_SERVER1));
            	clock.put("clock.ntp.server2", this.getHttpParameter(PARAMETER_SERVER2));
            }

            // Get the DST info
            String dstAdjust = this.getHttpParameter(PARAMETER_DST_ADJUST);
            // A missing dst counts as manual; any value other than "manual" turns automatic
            // adjustment on.
            dstAdjust = (dstAdjust == null) ? PARAMETER_MANUAL : dstAdjust;
            if (dstAdjust.equals(PARAMETER_MANUAL)) {
            	clock.put("clock.dst.auto", Boolean.FALSE);
            } else {
            	clock.put("clock.dst.auto", Boolean.TRUE);
            }

            // Create input validator and validate user input.
            InputValidator validator = new CheckDST();
            // Each validator returns null on success or a message, which is stored under the
            // field's name. Failures accumulate, so the client sees all bad fields at once.
            // CheckDST needs the requested time zone to judge the dst choice.
            String fieldToValidate = null;
            
    		((CheckDST) validator).setTimeZoneID(this.getHttpParameter(PARAMETER_TIMEZONE));
    		
    		if ((fieldToValidate = validator.validate(dstAdjust, ctx)) != null) {
    			errors.put(PARAMETER_DST_ADJUST, fieldToValidate);
                success = false;
    		}
    		
    		if (assign.equals(PARAMETER_MANUAL)) {
            	// Ensure date is valid
    			validator = new CheckDate();
        		if ((fieldToValidate = validator.validate(newDate, ctx)) != null) {
        			errors.put(PARAMETER_DATE, fieldToValidate);
                    success = false;
        		}
            	// Ensure time is valid
    			validator = new CheckTime();
        		if ((fieldToValidate = validator.validate(newTime, ctx)) != null) {
        			errors.put(PARAMETER_TIME, fieldToValidate);
                    success = false;
        		}
            } else if (assign.equals(PARAMETER_NTP)) {
            	// Validate the address format and that the host is known
    			validator = new CheckIpv4OrHostname();
    			// server1 is always checked, first for format and then for whether the host is
    			// known. JSONObject.put replaces by key, so the second message overwrites the
    			// first.
    			if ((fieldToValidate = validator.validate(clock.get("clock.ntp.server1").toString(), ctx)) != null) {
        			errors.put(PARAMETER_SERVER1, fieldToValidate);
                    success = false;
        		}
    			validator = new CheckKnownHostname();
    			if ((fieldToValidate = validator.validate(clock.get("clock.ntp.server1").toString(), ctx)) != null) {
        			errors.put(PARAMETER_SERVER1, fieldToValidate);
                    success = false;
        		}
    			// server2 is optional and is checked only when it is present and non-empty.
    			if (clock.get("clock.ntp.server2") != null && !clock.get("clock.ntp.server2").toString().isEmpty()) {
	    			validator = new CheckIpv4OrHostname();
	    			if ((fieldToValidate = validator.validate(clock.get("clock.ntp.server2").toString(), ctx)) != null) {
	        			errors.put(PARAMETER_SERVER2, fieldToValidate);
	                    success = false;
	        		}
	    			validator = new CheckKnownHostname();
	    			if ((fieldToValidate = validator.validate(clock.get("clock.ntp.server2").toString(), ctx)) != null) {
	        			errors.put(PARAMETER_SERVER2, fieldToValidate);
	                    success = false;
	        		}
    			}
            }

            // Do post-validation checks
    		if (success) {
	    		// Check if a reboot is required
	            if (assign.equals(PARAMETER_MANUAL)) {
	            	// Joins each date and time with a space, parses them with FULL_PATTERN in the
	            	// JVM zone, and compares the resulting instants.
	            	DateFormat df = new SimpleDateFormat(FULL_PATTERN);
	            	TimeZone tz = TimeZone.getTimeZone(System.getProperty("user.timezone"));
	            	Date d = null;
					Calendar oldTS = null;
					Calendar newTS = null;
	
	            	// If either string fails to parse, for example when an old value is null and
	            	// the text starts with "null", the remaining timestamp stays null. That
	            	// outcome is only logged and requires no reboot.
	            	try {
	            		d = df.parse(oldDate + ' ' + oldTime);
		            	Calendar c = Calendar.getInstance(tz);
		            	c.setTime(d);
		            	oldTS = c;
	
		            	d = df.parse(newDate + ' ' + newTime);
		            	c = Calendar.getInstance(tz);
		            	c.setTime(d);
		            	newTS = c;
	            	} catch (Exception e) {
	            		logger.info("Exception caught while checking if reboot is needed.", e.getMessage());
	            	}
	
	            	if (logger.isDebugEnabled()) {
	            		logger.debug("Old TS: " + oldTS + ", New TS: " + newTS);
	            	}
	
					// A reboot is flagged only when both timestamps parsed and differ. Both
					// calendars use the same zone, so equals amounts to comparing instants.
					if (newTS != null && oldTS != null) {
						if (newTS.equals(oldTS) == false) {
							try {
								// Measure the diff between the old TS and the new TS
								double timeOut = newTS.getTime().getTime() - oldTS.getTime().getTime();
	
								// Only extend the current session when the clock moves forward
								if (timeOut > 0.0) {
									// CONVERT the milliseconds into seconds
									timeOut = timeOut / 1000;
									// If the clock moves forward by 3600000 ms, timeOut becomes
									// 3600 s and the session gets 3600 + 1200 = 4800 s of allowed
									// inactivity. Moving the clock backward leaves the session
									// timeout unchanged.
									int timeoutSeconds = new Double(timeOut).intValue();
									logger.debug("Session will be extended to seconds[" + timeoutSeconds + "]");
	
									// ADD the idle timeout to the current session expiry time
									// NOTE: 20 minutes extra is added into any session extension.
									HttpSession session = ctx.getSession();
									session.setMaxInactiveInterval(timeoutSeconds + (20 * 60));
								}
							} catch (Exception e) {
								// A failure while extending the session is logged, but the reboot
								// is still flagged.
								logger.error(Messages.unexpected_error, e);
							}
							// If the TS has changed, reboot the system
							rebootIsRequired = true;
						}
					} else {
						logger.debug("NULL TS detected! Old TS: " + oldTS + ", New TS: " + newTS);
					}
	            } else if (assign.equals(PARAMETER_NTP)) {
	            	// In NTP mode a reboot is needed only when switching from manual. Staying on
	            	// NTP or changing servers needs none, and a missing oldAssignment gives false.
	            	String old = this.getHttpParameter(PARAMETER_OLD_ASSIGNMENT);
	            	rebootIsRequired = PARAMETER_MANUAL.equals(old) && PARAMETER_NTP.equals(assign);
	            }
    		}

            // Tell the client whether a reboot is required
            if (success) {
            	// The reboot flag is sent only for a valid update, so the client can then call
            	// ajaxReboot.
            	ajaxResponse.addPayload("reboot", rebootIsRequired);
            }

        	// Save changes to the system clock
	        if (success) {
        		// The bean is saved first, then the thread pauses 1000 ms before the audit entry
        		// and reply; an interruption ends the pause early.
        		clock.save();
        		try {
        			Thread.sleep(1000);
        		} catch (InterruptedException e) {
        		}

        		AuditLog.instance().log(0, "labelAuditClockUpdated", getUserName());
        		ajaxResponse.info(ctx.bind(I18N_UPDATED));
        		logger.info(ctx.bind(I18N_UPDATED));
	        } else {
	        	// Per-field validation messages go back only when something failed, and nothing is
	        	// saved in that case.
	        	ajaxResponse.addPayload("errors", errors);
	        }
        } catch (Throwable t) {
			// Any unexpected Throwable, including one from save, is reported as not updated.
			success = false;
			logger.error(Messages.unexpected_error, t);
			ajaxResponse.error(ctx.bind(I18N_NOT_UPDATED));
        }
		ajaxResponse.setSuccess(success);
	}

	/**
	 * Acts on the reboot parameter: a missing value is an error, "auto" schedules a delayed
	 * restart, "user" only marks one as required, and any other value does nothing yet still
	 * reports success.
	 */
	public void _ajaxReboot(AjaxResponse ajaxResponse) {

		boolean success = true;
		final String reboot = this.getHttpParameter("reboot"); //$NON-NLS-1$

		if (reboot == null) {
			success = false;
			ajaxResponse.error(this.getWebContext()
					.bind(I18N_MISSING_DATA) + " (reboot)"); //$NON-NLS-1$
		} else if (AUTO_RESTART.equals(reboot)) {
			// A tracker is opened for each request and closed in finally. getService returns null
			// when no IControl service is registered.
			ServiceTracker<IControl,IControl> tracker = new ServiceTracker<>(Activator.context, IControl.class.getName(), null);
			tracker.open();
			try {
				// Restart the system after the restart delay
				IControl control = tracker.getService();
				control.restart("System", RESTART_DELAY.getTime());
			} finally {
				tracker.close();
			}
		} else if (USER_RESTART.equals(reboot)) {
			// Same tracker lifecycle as the auto branch, but this branch only records that a
			// restart is required.
			ServiceTracker<IControl,IControl> tracker = new ServiceTracker<>(Activator.context, IControl.class.getName(), null);
			tracker.open();
			try {
				// Mark the system for restart
				IControl control = tracker.getService();
				control.markRestartRequired();
			} finally {
				tracker.close();
			}
		}

		ajaxResponse.setSuccess(success);
	}
}
