package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.jobs.Day;
import com.ibm.servicestation.jobs.RepeatedDateSchedule;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.beans.JobBean;
import com.ibm.servicestation.web.ui.controllers.V2Controller;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;

import org.apache.wink.json4j.JSONException;

/**
 * Handles the 'schedrestart' controller commands.
 */
public class SchedrestartHandler extends AbstractHandler {

    /** Copyright */
    public final static String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

    /** Log */
    private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /** The reserved job PID */
    private static final String JOB_PID = "com.ibm.servicestation.schedrestart";

    /** The "scheduled-restart job not found" message */
    private static final String I18N_NOT_FOUND      = "scheduled_restart_job_not_found"; //$NON-NLS-1$

    /**
     * Constructor.
     *
     * @param controller The request controller.
     */
    public SchedrestartHandler(final V2Controller controller) {
        super(controller);
    }

    /**
     * Determines the authorization state of the current request (based on the request command).
     *
     * @param command The command associated with the current request.
     *
     * @return The authorization state for the current request.
     */
    @Override
    public boolean authorizeCommand(String command) {
        // Only logged-in users can pass. An unknown command leaves the permission null and stays
        // unauthorized.
        boolean authorized = false;
        if (isUserLoggedIn()) {
            try {
                UserPermission permission = null;
                switch(command) {
                    case "getJobInfo":
                        // Tell the user what the job schedule is.
                        permission = new UserPermission("/schedrestart", Action.READ);
                        break;

                    case "putJobSchedule":
                        // Change the job schedule.
                        setHttpAuthorizedMethods("POST");
                        permission = new UserPermission("/schedrestart", Action.UPDATE);
                        break;

                    default:
                }

                if(permission != null) {
                    // Any exception from authorize, not only a denial, is caught below and rejects
                    // the request.
                    UserContext.authorize(permission);
                    authorized = true;
                }
            }
            catch(Exception e) {
                // Not every user has all of these permissions; trace each failure.
                logger.warn("Unauthorized (command: " + command + ").", e);
                authorized = false;
            }
        }
        return authorized;
    }

    /**
     * Tells the user what the system restart job schedule is set to.
     *
     * @param ajaxResponse The response.  Used to send a response back to the browser.
     */
    public void _getJobInfo(final AjaxResponse ajaxResponse) {
        boolean success = false;
        // No job under the reserved PID means an error message and an unsuccessful response.
        JobBean job = JobBean.getPersistentJob(JOB_PID);

        if (job == null) {
            ajaxResponse.error(getWebContext().bind(I18N_NOT_FOUND));
        } else {
            try {
                ajaxResponse.addPayload("jobInfo", job.toJSON());
                success = true;
            } catch (JSONException jsonException) {
                // Reported only as an exception, with no localized message.
                ajaxResponse.setException(jsonException);
            }
        }

        ajaxResponse.setSuccess(success);
    }

    /**
     * Sets the system restart job schedule.
     *
     * @param ajaxResponse The response.  Used to send a response back to the browser.
     */
    public void _putJobSchedule(final AjaxResponse ajaxResponse) {
        boolean success = false;
        JobBean job = JobBean.getPersistentJob(JOB_PID);

        if (job == null) {
            ajaxResponse.error(getWebContext().bind(I18N_NOT_FOUND));
        } else {
            try {
                // A null schedule disables the job
                RepeatedDateSchedule schedule = null;

                // Any value other than exactly "true", including a missing parameter, leaves the
                // schedule null and so disables the job.
                if ("true".equals(getHttpParameter("enabled"))) {
                    // Enabled
                    schedule = new RepeatedDateSchedule();
                    // A missing weekday or monthday parameter throws before split. An empty one
                    // splits to [""], which fails parseInt, so an enabled schedule needs at least
                    // one of each.
                    String[] pWeekDays  = getHttpParameter("weekday").split(","); // Comma-separated 1-based days of the week.
                    String[] pMonthDays = getHttpParameter("monthday").split(","); // Comma-separated days of the month.
                    Day[] weekDays = new Day[pWeekDays.length];
                    List<Integer> monthDays = new ArrayList<>();

                    for (int i = 0; i < pWeekDays.length; i++) {
                        // Days are 1-based: "1" maps to Day.WEEK[0]. A value below 1 or past the
                        // array's end throws; the catch below then reports failure.
                        weekDays[i] = Day.WEEK[Integer.parseInt(pWeekDays[i], 10) - 1];
                    }

                    for(String pMonthDay : pMonthDays) {
                        // Month days are not range-checked here.
                        int monthDay = Integer.parseInt(pMonthDay, 10);
                        monthDays.add(monthDay);
                    }

                    // Hour and minute are parsed in base 10 and not range-checked here.
                    schedule.setHour(Integer.parseInt(getHttpParameter("hour")));
                    schedule.setMinute(Integer.parseInt(getHttpParameter("minute")));
                    schedule.setDayOfWeek(weekDays);
                    schedule.setDayOfMonth(monthDays);
                }

                // Reached only after all parsing succeeded, so a bad parameter leaves the job's
                // schedule untouched.
                job.setSchedule(schedule);
                job.update();

                success = true;
            } catch (Exception exception) {
                ajaxResponse.setException(exception);
            }
        }

        ajaxResponse.setSuccess(success);
    }
}
