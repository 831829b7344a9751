/*
 * Serves the inventory cleanup schedule page: it checks each command against a permission on the
 * cleanup schedule resource, reads the persistent cleanup job and the stored inventory settings,
 * saves schedule changes from HTTP parameters, and starts a cleanup run on request. Data is read
 * and written through InventorySettingsBean, and each settings read calls load() before any value
 * is used. Each command method fills the given AjaxResponse with payload, info or error messages.
 * It catches every Throwable and ends by setting the success flag, so callers always get a
 * response instead of an exception.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.jobs.Day;
import com.ibm.servicestation.jobs.RepeatedDateSchedule;
import com.ibm.servicestation.jobs.Schedule;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.utils.I18nUtils;
import com.ibm.servicestation.utils.ScheduleFormat;
import com.ibm.servicestation.utils.StringHelper;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.CommentsBean;
import com.ibm.servicestation.web.ui.beans.InventoryHelper;
import com.ibm.servicestation.web.ui.beans.InventorySettingsBean;
import com.ibm.servicestation.web.ui.beans.JobBean;
import com.ibm.servicestation.web.ui.beans.JobHistoryEntryIterator;
import com.ibm.servicestation.web.ui.controllers.V2Controller;

import java.lang.invoke.MethodHandles;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.List;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;

/**
 * Inventory Scheduling action handler
 */
@SuppressWarnings("static-method")
public class InventorysettingsHandler extends AbstractHandler {

    /**
     * Constructor
     * 
     * @param controller
     *            The controller implementation
     */
    public InventorysettingsHandler( V2Controller controller ) {

        super(controller);

    }

    /**
     * Checks whether the current user may run the given command.
     */
    @Override
    public boolean authorizeCommand( final String command ) {

        // Access is granted only when UserContext.authorize returns without an
        // AccessControlException; an unknown command leaves userPermission null, so authorize is
        // never called and false is returned.
        boolean result = false;
        UserPermission userPermission = null;

        switch (command) {
        case "getSettings":
            userPermission = new UserPermission(
                    "/admin/inventorycleanup/schedule", Action.READ );
            break;
        // getJobInfo needs UPDATE rather than READ, so a read-only user can load the settings
        // summary but not the editable job details.
        case "getJobInfo":
            userPermission = new UserPermission(
                    "/admin/inventorycleanup/schedule", Action.UPDATE );
            break;

        case "ajaxUpdate":
            userPermission = new UserPermission(
                    "/admin/inventorycleanup/schedule", Action.UPDATE );
            // Besides the UPDATE permission, this command is also restricted to POST through
            // setHttpAuthorizedMethods, as is the cleanup run below.
            setHttpAuthorizedMethods( "POST" );
            break;
        case "ajaxRunInventoryCleanUp":
            userPermission = new UserPermission(
                    "/admin/inventorycleanup/schedule", Action.EXECUTE );
            setHttpAuthorizedMethods( "POST" );
            break;
        default:
            result = false;
        }
        // A failed check is turned into a false result here instead of propagating the exception
        // to the caller.
        if ( !result && userPermission != null ) {
            try {
                UserContext.authorize( userPermission );
                result = true;
            }
            catch ( AccessControlException ace ) {
                result = false;
            }
        }
        return result;
    }

    /**
     * The Log instance.
     */
    private static final Log logger = Log.getLog( MethodHandles.lookup()
            .lookupClass() );

    /**
     * These keys are resolved into localized text through ctx.bind before they reach the response.
     */
    private static final String I18N_NOT_ACQUIRED = "labelInventoryCleanupSettingsNotAcquired";

    private static final String I18N_UPDATED = "labelInventoryCleanupSettingsUpdated";

    private static final String I18N_NOT_UPDATED = "labelInventoryCleanupSettingsNotUpdated";

    private static final String I18N_NOT_FOUND = "inventory_cleanup_job_not_found";

    private static final String I18N_STARTED = "inventory_cleanup_started";

    private static final String I18N_NOT_STARTED = "inventory_cleanup_not_started";

    private static final String I18N_INVALID_EXPIRY_AGE = "inventory_expiry_age_invalid";

    private static final String I18N_EXPIRY_AGE_DAYS = "inventory_expiry_age_in_days";

    private static final String NEXT_PERFORMANCE_ATTR = "nextPerformance";

    /**
     * Persistent id used to look up the inventory cleanup job in every command that needs the job.
     */
    private static final String JOB_PID = "com.ibm.servicestation.inventory";

    private static final String HISTORY_ATTR = "history";

    /**
     * Same text as INVENTORY_EXPIRY_AGE; this one names the payload key of _getSettings, the other
     * the settings key and jobInfo field.
     */
    private static final String EXPIRY_AGE = "expiryAge";

    private static final String SCHEDULE_DESC_ATTR = "scheduleDesc";

    private static final String INVENTORY_EXPIRY_AGE = "expiryAge";

    private static final String ENABLE = "enable";

    private static final String STATE = "state";

    /** Default Inventory cleanup expiry-age in days */
    private static final int INVENTORY_DEFAULT_EXPIRY_AGE = 60;

    /**
     * _getSettings - Populate the Schedule Inventory Cleanup page
     * 
     * @param ajaxResponse
     *            - Contains json parameters to return to UI
     */
    public void _getSettings( AjaxResponse ajaxResponse ) {

        final IWebContext ctx = getWebContext();
        boolean success = true;
        final String pid = JOB_PID;

        try {
            final JobBean job = JobBean.getPersistentJob( pid );
            // With no job, only an error is sent and no other payload is added.
            if ( job == null ) {
                success = false;

                ajaxResponse.error( ctx.bind( I18N_NOT_FOUND ) );
            }
            else {
                // get the next performance
                final String next = job.getNextPerformanceTS();
                ajaxResponse.addPayload( NEXT_PERFORMANCE_ATTR, next );

                // get the history;
                final JobHistoryEntryIterator history = job.getJobHistory();

                // Setup places to store JSON for history
                final JSONArray jobHistory = new JSONArray();
                final JSONObject jsonJob = new JSONObject();

                jsonJob.put( "editAllowed", Boolean.valueOf( job.isEditAllowed() ) );
                jsonJob.put( "runAllowed", Boolean.valueOf( job.isRunAllowed() ) );
                jsonJob.put( "pid", job.getPid() );

                ajaxResponse.addPayload( "job", jsonJob );
                // A null history leaves the history key out of the payload entirely.
                if ( history != null ) {
                    while ( history.hasNext() ) {
                        // Each history item is read as a JobHistoryEntryIterator and flattened
                        // into one JSON object.
                        final JobHistoryEntryIterator entry = (JobHistoryEntryIterator) history.next();

                        final JSONObject element = new JSONObject();
                        final JSONArray elements = new JSONArray();

                        // Null status, name or state text becomes an empty string, so every
                        // history object has the same keys.
                        element.put( "severity",
                                entry.getStatus() != null ? entry.getStatus()
                                        .getSeverity() : "" );
                        element.put( "name",
                                entry.getName() != null ? I18nUtils.resolveI18nLabelByMessage( entry.getName() )
                                        : "" );
                        element.put( "labelStateText",
                                entry.getStateText( true ) != null ? entry.getStateText( true )
                                        : "" );

                        JSONObject elementComment = null;

                        // Each comment becomes its own JSON object; an entry without comments gets
                        // an empty comments array.
                        for ( final CommentsBean.CommentBean comment : entry.getComments() ) {
                            elementComment = new JSONObject();
                            elementComment.put( "message", comment.getComment() );
                            elementComment.put( "label", comment.getCommentLabel() );
                            elementComment.put( "labelArgs", comment.getCommentLabelArgs() );

                            elements.add( elementComment );
                        }
                        element.put( "comments", elements );

                        jobHistory.add( element );
                    }

                    ajaxResponse.addPayload( HISTORY_ATTR, jobHistory );
                }

                // feed data from persistent object to ajaxResponse

                final InventorySettingsBean settings = InventorySettingsBean.getInventorySettings();

                // Loading refreshes the settings before the expiry age is read.
                settings.load();

                // The stored age is not sent as a bare number but bound into a localized "in days"
                // label.
                ajaxResponse.addPayload( EXPIRY_AGE,
                        ctx.bind( I18N_EXPIRY_AGE_DAYS,
                                settings.getInventoryExpiryAge() ) );

                // get the schedule
                final Schedule schedule = job.getSchedule();

                // Without a schedule the scheduleDesc key is omitted.
                if ( schedule != null ) {
                    final String s = new ScheduleFormat().format( schedule );
                    ajaxResponse.addPayload( SCHEDULE_DESC_ATTR, s );
                }
            }
        }
        catch ( final Throwable t ) {
            // The job pid is put into the log message so the failing job can be identified.
            logger.error( ctx.bind( Messages.inventory_cleanup_job_error, pid ),
                    t );

            ajaxResponse.error( ctx.bind( I18N_NOT_ACQUIRED,
                    t ) );

            success = false;
        }

        // Set after the try, so it also covers the not-found and exception paths.
        ajaxResponse.setSuccess( success );
    }

    /**
     * _getJobInfo - Populate the Schedule Inventory page
     *
     * @param ajaxResponse
     *            - Contains json parameters for the UI
     */
    public void _getJobInfo( final AjaxResponse ajaxResponse ) {

        final IWebContext ctx = getWebContext();
        final InventorySettingsBean settings = InventorySettingsBean.getInventorySettings();
        boolean success = true;

        try {
            settings.load();

            // If no job exists, job is null and toJSON throws; the Throwable handler then reports
            // the not-acquired message.
            final JobBean job = JobBean.getPersistentJob( JOB_PID );
            final JSONObject jsonInfo = job.toJSON();

            String expiryAge = null;
            // An empty stored value falls back to the default, giving "60"; otherwise the stored
            // value is turned into a string.
            if ( StringHelper.isEmpty( (String) settings.get( INVENTORY_EXPIRY_AGE ) ) ) {
                expiryAge = String.valueOf( INVENTORY_DEFAULT_EXPIRY_AGE );
            }
            else {
                expiryAge = String.valueOf( settings.get( INVENTORY_EXPIRY_AGE ) );
            }
            // Only a stored Boolean.TRUE counts as enabled; anything else, including a missing
            // value, yields false.
            final boolean isEnable = Boolean.TRUE.equals( settings.get( ENABLE ) );

            jsonInfo.put( INVENTORY_EXPIRY_AGE, expiryAge );
            jsonInfo.put( ENABLE, isEnable );

            ajaxResponse.addPayload( "jobInfo", jsonInfo );

        }
        catch ( final Throwable t ) {
            logger.error( Messages.unexpected_error, t );
            ajaxResponse.error( ctx.bind( I18N_NOT_ACQUIRED ) );

            success = false;
        }

        ajaxResponse.setSuccess( success );
    }

    /**
     * _ajaxUpdate - Updates the schedule from the UI.
     *
     * @param ajaxResponse
     *            - Contains json parameters to return to UI.
     */
    public void _ajaxUpdate( final AjaxResponse ajaxResponse ) {

        boolean success = true;
        final IWebContext ctx = getWebContext();

        final InventorySettingsBean settings = InventorySettingsBean.getInventorySettings();

        try {
            // Only the exact text "true" enables the schedule; any other value disables it.
            final boolean isEnabled = "true".equals( getHttpParameter( ENABLE ) );

            RepeatedDateSchedule schedule = null;

            // A schedule is built only when enabled; a disabled update stores a null schedule.
            if ( isEnabled ) {
                schedule = new RepeatedDateSchedule();

                // Both parameters are comma-separated lists; an empty one splits into a single
                // empty string, and parseInt then throws, which fails the whole update.
                final String[] pWeekDays = getHttpParameter( "weekday" ).split( "," );
                final String[] pMonthDays = getHttpParameter( "monthday" ).split( "," );

                final Day weekDays[] = new Day[pWeekDays.length];
                final List<Integer> monthDays = new ArrayList<>();

                // Week days are 1-based indexes into Day.WEEK: "1,3" selects Day.WEEK[0] and
                // Day.WEEK[2]; 0 or a value past the array throws and ends in the error response.
                for ( int i = 0; i < pWeekDays.length; i++ )
                    weekDays[i] = Day.WEEK[Integer.parseInt( pWeekDays[i], 10 ) - 1];

                for ( final String pMonthDay : pMonthDays ) {
                    // Month days are stored as parsed, with no range check in this method.
                    monthDays.add( Integer.valueOf( Integer.parseInt( pMonthDay, 10 ) ) );
                }

                // Hour and minute are parsed without range checks here; a non-numeric value
                // throws.
                schedule.setHour( Integer.parseInt( getHttpParameter( "hour" ) ) );
                schedule.setMinute( Integer.parseInt( getHttpParameter( "minute" ) ) );
                schedule.setDayOfWeek( weekDays );
                schedule.setDayOfMonth( monthDays );
            }

            if ( schedule != null ) {
                // The schedule is stored in its external form under the job.schedule settings key.
                settings.put( "job.schedule",
                        schedule.toExternal() );
            }
            else {
                settings.put( "job.schedule", null );
            }

            // The expiry age is stored as the raw parameter text without validation; the run
            // command later refuses to start unless the loaded age is above zero.
            settings.put( INVENTORY_EXPIRY_AGE, getHttpParameter( "expiryAge" ) );
            settings.put( ENABLE, Boolean.valueOf( isEnabled ) );
            settings.put( STATE, isEnabled ? "enabled" : "disabled" );

            // All values above are put into the bean first and written together by this single
            // save.
            settings.save();

            try {
                // A one-second pause follows the save; an interrupt is swallowed without restoring
                // the thread's interrupt flag, and the update still reports success.
                Thread.sleep( 1000 );
            }
            catch ( final InterruptedException e ) {
                // just eat it.
            }

            // The audit entry records the acting user and is written only after the save has
            // succeeded.
            AuditLog.instance().log( 0,
                    "labelAuditInventoryCleanupScheduleUpdated", getUserName() );

            ajaxResponse.info( ctx.bind( I18N_UPDATED ) );

        }
        catch ( final Throwable t ) {
            logger.error( Messages.unexpected_error, t );
            ajaxResponse.error( ctx.bind( I18N_NOT_UPDATED ) );

            success = false;
        }

        ajaxResponse.setSuccess( success );
    }

    /**
     * _ajaxRunInventoryCleanUp - Starts an inventory cleanup
     * 
     * @param ajaxResponse
     *            - Contains json parameters to return to UI
     */
    public void _ajaxRunInventoryCleanUp( final AjaxResponse ajaxResponse ) {

        boolean success = true;
        final IWebContext ctx = getWebContext();
        final String user = getUserName();
        final InventoryHelper invenHelper = new InventoryHelper();

        // open() runs before the try, so an exception from it skips the finally and leaves this
        // method without setting a response.
        invenHelper.open();

        try {
            final InventorySettingsBean settings = InventorySettingsBean.getInventorySettings();
            settings.load();

            // An expiry age of zero or below blocks the run; for example, a stored age of 0
            // returns the invalid-age error and starts nothing.
            if ( settings.getInventoryExpiryAge() > 0 ) {

                // The requesting user's name is passed along to the cleanup start.
                invenHelper.startInventoryCleanup( user );
                ajaxResponse.info( ctx.bind( I18N_STARTED ) );
            }
            else {
                success = false;

                ajaxResponse.error( ctx.bind( I18N_INVALID_EXPIRY_AGE ) );
            }

        }
        catch ( final Throwable t ) {
            // Any failure is logged and answered with the not-started message instead of being
            // thrown.
            logger.error( ctx.bind( Messages.unexpected_error, t ) );

            ajaxResponse.error( ctx.bind( I18N_NOT_STARTED ) );
            success = false;
        }
        finally {
            // The helper is closed whether the start succeeded, was refused or failed.
            invenHelper.close();
        }

        ajaxResponse.setSuccess( success );
    }

}
