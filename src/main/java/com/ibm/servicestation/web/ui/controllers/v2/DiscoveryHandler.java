/*
 * Serves the discovery-schedule commands of the web UI as JSON responses: reading a schedule or
 * the whole job, listing unassigned scope sets, creating, updating, deleting and enabling or
 * disabling schedules, and starting discovery runs. authorizeCommand gates each command by login
 * state, a permission on the discovery schedule path and, for commands that change something, the
 * POST method. Every handler loads the same persistent job by its fixed key and reads request
 * parameters through getHttpParameter. Each handler reports its outcome with setSuccess at the
 * end, after adding any payload, info or error text, and on failure usually the exception.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.jobs.Day;
import com.ibm.servicestation.jobs.RepeatedDateSchedule;
import com.ibm.servicestation.jobs.Schedule;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.utils.I18nUtils;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.DiscoveryHelper;
import com.ibm.servicestation.web.ui.beans.JobBean;
import com.ibm.servicestation.web.ui.beans.ModelApiHelper;
import com.ibm.servicestation.web.ui.controllers.V2Controller;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.osgi.util.NLS;

public class DiscoveryHandler extends AbstractHandler {

    public static final String COPYRIGHT =
            "Example Corp Confidential\n" +                //$NON-NLS-1$
            "Technical Support Appliance " +               //$NON-NLS-1$
            "Version 2 Release 11 Modification 0\n" +      //$NON-NLS-1$
            "(C) Copyright Example Corp. 2011, 2022";      //$NON-NLS-1$

    /**
     * Named after the class found through the method-handle lookup, so the logger category follows
     * this class.
     */
    private static final Log logger =
            Log.getLog(MethodHandles.lookup().lookupClass());

    /**
     * Key of the single persistent job whose schedule list every handler in this class reads or
     * changes.
     */
    private static final String JOB_PID =
            "com.ibm.servicestation.DiscoverySchedule"; //$NON-NLS-1$

    /**
     * Message keys are resolved through getWebContext().bind; some of them take the schedule name
     * as an argument.
     */
    private static final String I18N_NOT_FOUND =
            "disco_job_not_found"; //$NON-NLS-1$
    private static final String I18N_NOT_STARTED =
            "disco_full_discovery_not_started"; //$NON-NLS-1$
    private static final String I18N_NOT_ACQUIRED =
            "labelScopeSetsNotAcquired"; //$NON-NLS-1$
    private static final String I18N_FULL_STARTED =
            "disco_full_discovery_started"; //$NON-NLS-1$
    private static final String I18N_SCHEDULE_STARTED =
            "disco_sched_discovery_started"; //$NON-NLS-1$
    private static final String I18N_SCHEDULE_NOT_STARTED =
            "disco_sched_discovery_not_started"; //$NON-NLS-1$
    private static final String I18N_SCHEDULE_ENABLED =
            "labelDiscoSchedEnabledStatus"; //$NON-NLS-1$
    private static final String I18N_SCHEDULE_DISABLED =
            "labelDiscoSchedDisabledStatus"; //$NON-NLS-1$

    /**
     * Request parameter names shared by several handlers; put, run and full discovery also read
     * other parameters as literals.
     */
    private static final String HTTP_PARAMETER_SCHEDULE_NAME =
            "scheduleName";  //$NON-NLS-1$
    private static final String HTTP_PARAMETER_SCHEDULE_ID =
            "scheduleId";  //$NON-NLS-1$
    private static final String HTTP_PARAMETER_SCHEDULE_ENABLED =
            "enabled";  //$NON-NLS-1$
    private static final String HTTP_PARAMETER_SCOPESETS =
            "scopeSets";  //$NON-NLS-1$
    private static final String I18N_SCHEDULE_DELETED =
            "labelDiscoSchedDeleted"; //$NON-NLS-1$
    private static final String I18N_SCHEDULE_DUPLICATE_SCHEDULE =
            "labelDiscoSchedDuplicate"; //$NON-NLS-1$
    private static final String I18N_SCHEDULE_UPDATED =
            "disco_job_updated"; //$NON-NLS-1$
    private static final String I18N_SCHEDULE_CREATED =
            "disco_job_created"; //$NON-NLS-1$

    public DiscoveryHandler (V2Controller controller) {
        super(controller);
    }

    @Override
    public boolean authorizeCommand (String command) {
        boolean authorized = false;
        if (isUserLoggedIn()) {
            try {
                UserPermission permission = null;
                switch (command) {
                    case "getJobInfo":
                        permission = new UserPermission(
                                "/admin/discovery/schedule", Action.READ);  //$NON-NLS-1$
                        break;
                    case "getUnassignedScopesets":
                        permission = new UserPermission(
                                "/admin/discovery/schedule", Action.READ);  //$NON-NLS-1$
                        break;
                    case "ajaxDeleteJobSchedule":
                        permission = new UserPermission(
                                "/admin/discovery/schedule", Action.EXECUTE);  //$NON-NLS-1$
                        setHttpAuthorizedMethods("POST"); //$NON-NLS-1$
                        break;
                    case "ajaxRunFullDiscovery":
                        permission = new UserPermission(
                                "/admin/discovery/schedule", Action.EXECUTE);  //$NON-NLS-1$
                        setHttpAuthorizedMethods("POST"); //$NON-NLS-1$
                        break;
                    case "ajaxRunDiscoverySchedule":
                        permission = new UserPermission(
                                "/admin/discovery/schedule", Action.EXECUTE);  //$NON-NLS-1$
                        setHttpAuthorizedMethods("POST"); //$NON-NLS-1$
                        break;
                    case "ajaxToggleJobSchedule":
                        permission = new UserPermission(
                                "/admin/discovery/schedule", Action.EXECUTE);  //$NON-NLS-1$
                        setHttpAuthorizedMethods("POST"); //$NON-NLS-1$
                        break;
                    case "putJobSchedule":
                        permission = new UserPermission(
                                "/admin/discovery/schedule", Action.UPDATE);  //$NON-NLS-1$
                        setHttpAuthorizedMethods("POST"); //$NON-NLS-1$
                        break;
                }
                // Only reached with a listed command, and authorized is set true only after
                // authorize returns without throwing.
                if (permission != null) {
                    UserContext.authorize(permission);
                    authorized = true;
                }
            } catch (Exception e) {
                // A denied permission ends here, so the caller sees false and the reason goes only
                // to the log.
                logger.warn("Unauthorized (command: " + command + ").", e); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        return authorized;
    }


    /**
     * With a scheduleId, scans the job's schedules for that id and returns its scope sets as
     * "pids", its JSON as "jobInfo", its resolved name and its id. Without a scheduleId it returns
     * the whole job as "jobInfo". A scheduleId that matches no schedule leaves success false with
     * no error text. Only JSONException is turned into a reported exception here.
     */
    public void _getJobInfo (AjaxResponse ajaxResponse) {
        boolean success = false;

        JobBean job = JobBean.getPersistentJob(JOB_PID);

        String scheduleId = getHttpParameter(HTTP_PARAMETER_SCHEDULE_ID);

        if (job == null) {
            ajaxResponse.error(getWebContext().bind(I18N_NOT_FOUND));
        } else {
            try {
                if (scheduleId != null) {
                    for (Schedule schedule : job.getScheduleList()) {
                       // The cast requires every schedule checked before the match to be a
                       // RepeatedDateSchedule.
                       RepeatedDateSchedule scheduleDate= (RepeatedDateSchedule)schedule;
                       if (scheduleId.equals(scheduleDate.getScheduleId())) {
                            String scopeSets = scheduleDate.getDiscoveryScopesets();

                           if(null != scopeSets) {
                                JSONArray scopeSetsArray = new JSONArray();
                                JSONObject scopeSet = null;
                                // Turns a comma list into objects, for example "s1,s2" into
                                // [{"pid":"s1"},{"pid":"s2"}]. An empty string still gives one
                                // element with pid "", while "," gives no elements because split
                                // drops trailing empty strings.
                                for(String scopeSetStr : scopeSets.split(",")) { //$NON-NLS-1$
                                    scopeSet = new JSONObject();
                                    scopeSet.put("pid", scopeSetStr); //$NON-NLS-1$
                                    scopeSetsArray.add(scopeSet);
                                }

                                // Guards the "," case above, where the array stays empty and no
                                // "pids" entry is added.
                                if (scopeSetsArray.size() > 0) {
                                    ajaxResponse.addPayload("pids", scopeSetsArray); //$NON-NLS-1$
                                }
                            }

                            JSONObject scheduleJson = JobBean.scheduleToJSON(schedule);
                            ajaxResponse.addPayload("jobInfo", scheduleJson); //$NON-NLS-1$
                            // The stored name is passed through I18nUtils, so the client gets the
                            // resolved label text rather than the raw stored value.
                            ajaxResponse.addPayload("scheduleName",I18nUtils.resolveI18nLabelByMessage(scheduleDate.getScheduleName()));
                            ajaxResponse.addPayload("scheduleId", scheduleDate.getScheduleId());
                            success = true;
                            // Stops at the first schedule with this id; a later schedule with the
                            // same id is never returned.
                            break;
                        }
                    }
                } else {
                    ajaxResponse.addPayload("jobInfo", job.toJSON()); //$NON-NLS-1$
                    success = true;
                }
            } catch (JSONException jsonException) {
                ajaxResponse.setException(jsonException);
            }
        }

        ajaxResponse.setSuccess(success);
    }

    /**
     * Collects the guid of every scope set the model API reports, removes each pid named by any
     * schedule of the discovery job, and returns what is left as "unassigned". If the job is
     * missing, every scope set is returned. A null API response gives success false with no error
     * text or exception. Output order follows HashSet iteration, so it is not stable.
     */
    public void _getUnassignedScopesets (AjaxResponse ajaxResponse) {
        boolean success = true;

        JobBean job = JobBean.getPersistentJob(JOB_PID);
        ModelApiHelper api = null;
        JSONArray jsonUnassignedScopeSetArray = new JSONArray();
        Set<String> scopeSet = null;

        try {
            api = new ModelApiHelper();
            // The helper must be opened before the list call; the finally block closes it whether
            // or not the call succeeded, and a close failure is ignored.
            api.open();
            String response = api.getJsonScopeSetList();

            if(null != response) {
                JSONArray jsonScopeSetArray = new JSONArray(response);

                scopeSet = new HashSet<String>();

                for (int i = 0; i < jsonScopeSetArray.length(); i++) {
                    JSONObject object = jsonScopeSetArray.getJSONObject(i);
                    scopeSet.add(object.getString("guid"));
                }
            } else {
                success = false;
            }
        } catch (Exception e) {
            success = false;
            logger.error("Unexpected error", e); //$NON-NLS-1$
            ajaxResponse.error(getWebContext().bind(I18N_NOT_ACQUIRED));
            ajaxResponse.setException(e);
        } finally {
            if (api != null) {
                try {
                    api.close();
                } catch (Exception e) {
                    // Ignored.
                }
            }
        }

        // scopeSet is non-null whenever success is still true here, because success stays true
        // only on the branch that builds the set.
        if(success && job != null) {
            for (Schedule schedule : job.getScheduleList()) {
                RepeatedDateSchedule rSchedule = (RepeatedDateSchedule)schedule;
                if(null != rSchedule.getDiscoveryScopesets()) {
                    for(String scopeSetPID : rSchedule.getDiscoveryScopesets().split(",")) { //$NON-NLS-1$
                        // Example: guids {A, B, C} and schedules "A" and "C,X" remove A, C and X,
                        // and X is a no-op, leaving [B].
                        scopeSet.remove(scopeSetPID);
                    }
                }
            }
        }

        if(success) {
            for(String scopesetValue : scopeSet) {
                jsonUnassignedScopeSetArray.add(scopesetValue);
            }
            ajaxResponse.addPayload("unassigned", jsonUnassignedScopeSetArray); //$NON-NLS-1$
        }

        ajaxResponse.setSuccess(success);
    }

    /**
     * Creates a schedule when oldScheduleName is absent, otherwise updates one, then sends it to
     * the job with the scheduleId and calls update. weekday, monthday, hour and minute must all be
     * present and numeric; a parse error, a null parameter or a weekday out of range throws, and
     * the catch reports the failure. The enabled flag is true only for "true" in any case.
     */
    public void _putJobSchedule (AjaxResponse ajaxResponse) {
        boolean success = true;
        JobBean job = JobBean.getPersistentJob(JOB_PID);

        if (job == null) {
            ajaxResponse.error(getWebContext().bind(I18N_NOT_FOUND));
            success = false;
        } else {
            try {
                RepeatedDateSchedule schedule = null;
                String scheduleId = getHttpParameter(HTTP_PARAMETER_SCHEDULE_ID);
                String scheduleName = getHttpParameter(HTTP_PARAMETER_SCHEDULE_NAME);
                String oldScheduleName = getHttpParameter("oldScheduleName");
                String pWeekDays [] = getHttpParameter("weekday").split(",");
                String pMonthDays [] = getHttpParameter("monthday").split(",");
                Integer pHour = Integer.parseInt(getHttpParameter("hour"));
                Integer pMinute = Integer.parseInt(getHttpParameter("minute"));
                Day weekDays [] = new Day[pWeekDays.length];
                List<Integer> monthDays = new ArrayList<Integer>();
                String i18nMessage = null;
                boolean checkScheduleName = false;

                for (int i = 0; i < pWeekDays.length; i++) {
                    // Weekdays are 1-based indexes into Day.WEEK, so "1,3" becomes Day.WEEK[0] and
                    // Day.WEEK[2]; 0 or a value beyond the array throws.
                    weekDays[i] = Day.WEEK[Integer.parseInt(pWeekDays [i],10)-1];
                }
                for (String pMonthDay : pMonthDays) {
                    // Month days are parsed in base 10 but not range-checked here; an empty
                    // monthday string throws because "" splits to [""].
                    monthDays.add(Integer.parseInt(pMonthDay,10));
                }
                // The duplicate-name check runs only on create; an update may keep or reuse any
                // existing name.
                if(oldScheduleName==null){
                    checkScheduleName = true;
                }
                for (Schedule schedulejob :job.getScheduleList() ) {
                    RepeatedDateSchedule scheduledate= (RepeatedDateSchedule)schedulejob;
                    // Each existing name is trimmed but the requested name is not, case is
                    // ignored: existing " Nightly " matches "nightly", but existing "Nightly" does
                    // not match " Nightly".
                    if(checkScheduleName && scheduledate.getScheduleName().trim().equalsIgnoreCase(scheduleName)) {
                        ajaxResponse.error(getWebContext().bind(I18N_SCHEDULE_DUPLICATE_SCHEDULE,scheduleName));
                        success=false;
                        break;
                    }
                }
                if (success) {
                    schedule = new RepeatedDateSchedule();
                    schedule.setHour(pHour);
                    schedule.setMinute(pMinute);
                    schedule.setDayOfWeek(weekDays);
                    schedule.setDayOfMonth(monthDays);
                    Boolean isEnabled = Boolean.valueOf(getHttpParameter(HTTP_PARAMETER_SCHEDULE_ENABLED));
                    schedule.setScheduleName(scheduleName);
                    schedule.setDiscoveryScopes(getHttpParameter("scopesets")); //$NON-NLS-1$
                    schedule.setEnabled(isEnabled);
                    // The schedule and its id are set on the job before update; delete and toggle
                    // use the same three-step order with a null schedule or a toggle-only
                    // schedule.
                    job.setSchedule(schedule);
                    job.setScheduleId(scheduleId);
                    job.update();
                    // The same test as the duplicate check chooses the message, so a create
                    // reports "created" and an update reports "updated".
                    if(oldScheduleName==null) {
                        i18nMessage = I18N_SCHEDULE_CREATED;
                    } else {
                        i18nMessage = I18N_SCHEDULE_UPDATED;
                    }
                    ajaxResponse.info(getWebContext().bind(i18nMessage, scheduleName));
                }
            } catch (Exception exception) {
                success = false;
                ajaxResponse.setException(exception);
            }
        }

        ajaxResponse.setSuccess(success);
    }

    /**
     * Requires scheduleId; with it, the job gets a null schedule for that id and update is called,
     * and the info message uses scheduleName, which may be absent. Without scheduleId nothing is
     * loaded and the response carries a plain, untranslated error.
     */
    public void _ajaxDeleteJobSchedule (AjaxResponse ajaxResponse) {
        boolean success = true;

        String scheduleId = getHttpParameter(HTTP_PARAMETER_SCHEDULE_ID);
        String scheduleName = getHttpParameter(HTTP_PARAMETER_SCHEDULE_NAME);

        if(null != scheduleId) {
            JobBean job = JobBean.getPersistentJob(JOB_PID);

            if (job == null) {
                ajaxResponse.error(getWebContext().bind(I18N_NOT_FOUND));
                success = false;
            } else {
                try {
                    job.setSchedule(null);
                    job.setScheduleId(scheduleId);
                    job.update();
                    ajaxResponse.info(getWebContext().bind(I18N_SCHEDULE_DELETED,scheduleName));
                    success = true;
                } catch (Exception exception) {
                    success = false;
                    ajaxResponse.setException(exception);
                }
            }
        } else {
                 success = false;
                 ajaxResponse.error("Missing parameter" + HTTP_PARAMETER_SCHEDULE_ID); //$NON-NLS-1$
        }

        ajaxResponse.setSuccess(success);
    }

    /**
     * Both scheduleId and enabled must be present; when both are missing, the error names
     * scheduleId. The job gets a schedule that carries only the enabled flag and the literal
     * "toggle" in its scopes field, with no hour, minute or days, followed by update.
     */
    public void _ajaxToggleJobSchedule (AjaxResponse ajaxResponse) {
        boolean success = true;

        String scheduleId = getHttpParameter(HTTP_PARAMETER_SCHEDULE_ID);
        String enabledString = getHttpParameter(HTTP_PARAMETER_SCHEDULE_ENABLED);
        String scheduleName = getHttpParameter(HTTP_PARAMETER_SCHEDULE_NAME);
        String i18nMessage = null;

        if (scheduleId == null || enabledString == null) {
            success = false;
            ajaxResponse.error("Missing parameter" //$NON-NLS-1$
                    + (scheduleId == null ? HTTP_PARAMETER_SCHEDULE_ID : HTTP_PARAMETER_SCHEDULE_ENABLED));
        } else {
            JobBean job = JobBean.getPersistentJob(JOB_PID);

            if (job == null) {
                ajaxResponse.error(getWebContext().bind(I18N_NOT_FOUND));
                success = false;
            } else {
                try {
                    RepeatedDateSchedule schedule = new RepeatedDateSchedule();
                    schedule.setDiscoveryScopes("toggle"); //$NON-NLS-1$
                    // Boolean.valueOf and the equalsIgnoreCase test below agree: "TRUE" enables
                    // and reports enabled, while "yes" or "1" disables and reports disabled.
                    schedule.setEnabled(Boolean.valueOf(enabledString));
                    job.setSchedule(schedule);
                    job.setScheduleId(scheduleId);
                    job.update();
                    if(enabledString.equalsIgnoreCase("true")) { //$NON-NLS-1$
                        i18nMessage = I18N_SCHEDULE_ENABLED;
                    } else {
                        i18nMessage = I18N_SCHEDULE_DISABLED;
                    }
                    ajaxResponse.info(getWebContext().bind(i18nMessage, scheduleName));
                    success = true;
                } catch (Exception exception) {
                    success = false;
                    ajaxResponse.setException(exception);
                }
            }
        }
        ajaxResponse.setSuccess(success);
    }

    /**
     * Starts a full discovery as the current user; the "tx" parameter asks for a transmission
     * after a successful run, and only "true" in any case turns it on, so an absent parameter
     * means no. Throwable is caught so that even errors reach the client as a not-started message
     * with the exception.
     */
    public void _ajaxRunFullDiscovery (AjaxResponse ajaxResponse) {
        boolean success = false;
        String user = getUserName();
        DiscoveryHelper disco = new DiscoveryHelper();

        String postTransmissionStr = getHttpParameter("tx"); //$NON-NLS-1$
        boolean postTransmission = "true".equalsIgnoreCase(postTransmissionStr); //$NON-NLS-1$

        logger.debug("User requested to run a full discovery job."); //$NON-NLS-1$
        logger.debug("Trigger transmission after a successful job execution? " + //$NON-NLS-1$
                (postTransmission ? "Yes" : "No") + "."); //$NON-NLS-1$ //$NON-NLS-2$

        try {
            disco.open();
            disco.startFullDiscoveryJob(user, postTransmission);
            ajaxResponse.info(getWebContext().bind(I18N_FULL_STARTED));
            success = true;
        } catch (Throwable t) {
            logger.error(NLS.bind(Messages.unexpected_error, t));
            ajaxResponse.error(getWebContext().bind(I18N_NOT_STARTED));
            ajaxResponse.setException(t);
        } finally {
            try {
                disco.close();
            } catch (Exception e) {
                // Ignored.
            }
        }

        ajaxResponse.setSuccess(success);
    }

    /**
     * Starts the named schedule's discovery now as the current user with the given scope sets. A
     * scopeSets value of "Full Discovery" in any case selects the full-started message; any other
     * value, including null, selects the scheduled-started message. Both messages are bound with
     * the schedule name. Failures, errors included, give the scheduled-not-started message plus
     * the exception.
     */
    public void _ajaxRunDiscoverySchedule (AjaxResponse ajaxResponse) {
        boolean success = false;

        String user = getUserName();
        DiscoveryHelper disco = new DiscoveryHelper();
        String scheduleName = getHttpParameter(HTTP_PARAMETER_SCHEDULE_NAME);
        String scopeSets = getHttpParameter(HTTP_PARAMETER_SCOPESETS);
        String i18nMessage = null;

        logger.debug("User requested to run a schedule discovery job now."); //$NON-NLS-1$

        try {
            disco.open();
            disco.startScheduledDiscoveryJob(user, scheduleName, scopeSets);
            if ("Full Discovery".equalsIgnoreCase(scopeSets)) {
                i18nMessage = I18N_FULL_STARTED;
            } else {
                i18nMessage = I18N_SCHEDULE_STARTED;
            }

            ajaxResponse.info(getWebContext().bind(i18nMessage, scheduleName));
            success = true;
        } catch (Throwable t) {
            logger.error(NLS.bind(Messages.unexpected_error, t));
            ajaxResponse.error(getWebContext().bind(I18N_SCHEDULE_NOT_STARTED));
            ajaxResponse.setException(t);
        } finally {
            try {
                disco.close();
            } catch (Exception e) {
                // Ignored.
            }
        }

        ajaxResponse.setSuccess(success);
    }
}
