package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.jobs.IJobConstants;
import com.ibm.servicestation.jobs.Schedule;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.utils.ScheduleFormat;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.State;
import com.ibm.servicestation.web.ui.beans.DiscoveryHelper;
import com.ibm.servicestation.web.ui.beans.JobBean;
import com.ibm.servicestation.web.ui.beans.JobHistoryEntryIterator;
import com.ibm.servicestation.web.ui.beans.ScheduleBean;
import com.ibm.servicestation.web.ui.forms.Form;

import org.eclipse.osgi.util.NLS;

/**
 * Controller for discovery. Manages the single job that schedules full
 * discovery.
 * 
 */
public class DiscoveryController extends FormController implements IJobConstants {

    @SuppressWarnings("unused")
    private static final String COPYRIGHT = "Example Confidential\n"
            + "Service Station Version 1 Release 1\n(C) Copyright Example Corp. 2011";

    /** The PID of the full discovery job. */
    private static final String JOB_PID = "com.ibm.servicestation.FullDiscoveryJob";

    /* Attributes for controller. */
    private static final String HISTORY_ATTR = "history";
    private static final String JOB_ATTR = "job";
    private static final String SCHEDULE_ATTR = "schedule";
    private static final String NEXT_PERFORMANCE_ATTR = "nextPerformance";
    private static final String SCHEDULE_DESC_ATTR = "scheduleDesc";

    private static Log logger = Log.getLog(DiscoveryController.class);

    /* Form definitions. */
    private static final String FORM_FILENAME = "/data/DiscoveryForm.xml";

    /* I18N keys. */
    private static final String I18N_JOBS_ACTIVE = "disco_jobs_are_active";
    private static final String I18N_NOT_FOUND = "disco_job_not_found";
    private static final String I18N_NOT_ACQUIRED = "disco_job_not_acquired";
    private static final String I18N_UPDATED = "disco_job_updated";
    private static final String I18N_NOT_UPDATED = "disco_job_not_updated";
    private static final String I18N_STARTED = "disco_full_discovery_started";
    private static final String I18N_NOT_STARTED = "disco_full_discovery_not_started";

    /**
     * Returns filename for the form associated with this controller, used in
     * all actions.
     * 
     * @return filename for the form associated with this controller
     */
    @Override
    protected String getFormFilename() {
        // This overrides the no-argument variant, so every action uses the same form.
        return FORM_FILENAME;
    }

    /**
     * {@inheritDoc}
     * 
     * Acquires the persistent representation of the full discovery job, and
     * fills the form with initial values.
     */
    @Override
    protected void doEdit(IWebContext ctx, Form form) {
        String pid = JOB_PID;
        DiscoveryHelper disco = new DiscoveryHelper();
        disco.open();
        try {
            JobBean job = JobBean.getPersistentJob(pid);
            // Running jobs only add a warning; the form is still filled, provided the job exists.
            if (disco.isAnyJobsRunning()) {
                ctx.flash().warning(ctx.bind(I18N_JOBS_ACTIVE));
            }
            if (job == null) {
                ctx.flash().error(ctx.bind(I18N_NOT_FOUND));
            } else {
                ScheduleBean bean = new ScheduleBean(job.getSchedule());
                bean.populate(form);
            }
        } catch (Throwable t) {
            logger.error(NLS.bind(Messages.disco_job_error, pid), t);
            handle(ctx, I18N_NOT_ACQUIRED, t);
        } finally {
            disco.close();
        }
    }

    /**
     * {@inheritDoc}
     * 
     * Updates the schedule of the full discovery job from the form, and
     * redirects to the index action on success.
     */
    @Override
    protected boolean doUpdate(IWebContext ctx, Form form) {
        String pid = JOB_PID;
        try {
            // Authorization runs before any lookup, so an unauthorized caller never loads the job
            // and ends in handle().
            UserContext.authorize(new UserPermission(
                    "/admin/discovery/schedule", Action.UPDATE));
            JobBean job = JobBean.getPersistentJob(pid);
            if (job == null) {
                ctx.flash().error(ctx.bind(I18N_NOT_FOUND));
                return false;
            }
            // create the schedule from the form
            ScheduleBean bean = new ScheduleBean(form);
            Schedule schedule = bean.getSchedule();
            // The schedule is stored only after the form has been converted, so a conversion error
            // leaves the job unchanged.
            job.setSchedule(schedule);
            job.update();
            // redirect to index action but notify updated
            ctx.flash().info(ctx.bind(I18N_UPDATED));
            ctx.redirect().action("index");
            return true;
        } catch (Throwable t) {
            logger.error(NLS.bind(Messages.disco_job_error, pid), t);
            handle(ctx, I18N_NOT_UPDATED, t);
        }
        return false;
    }

    /**
     * Shows the full discovery job, rendered with the show action.
     * 
     * @param ctx
     *            web context
     */
    @Override
    public void _index(IWebContext ctx) {
        // The show data is filled first, then the show view is chosen for rendering.
        _show(ctx);
        // render the show view
        ctx.render().action("show");
    }

    /**
     * Runs the full discovery job via DiscoveryHelper on behalf of the current
     * user, and redirects to the index action.
     * 
     * @param ctx
     *            web context
     */
    public void _run(IWebContext ctx) {
        String user = getUserName(ctx);
        DiscoveryHelper disco = new DiscoveryHelper();
        disco.open();
        try {
            disco.startFullDiscoveryJob(user);
            ctx.flash().info(ctx.bind(I18N_STARTED));
        } catch (Throwable t) {
            // The throwable is passed to NLS.bind as a binding argument, not to the logger as a
            // cause, so no stack trace is logged here.
            logger.error(NLS.bind(Messages.unexpected_error, t));
            handle(ctx, I18N_NOT_STARTED, t);
        } finally {
            disco.close();
        }
        // The redirect happens whether or not the start succeeded; the outcome reaches the index
        // view through the flash.
        ctx.redirect().action("index");
    }

    /**
     * Shows the full discovery job in read only mode. Sets the JobBean and a
     * ScheduleBean as attributes.
     * 
     * @param ctx
     *            web context
     */
    public void _show(IWebContext ctx) {
        _show(ctx, true);
    }

    /**
     * Shows the full discovery job, setting the given readonly state.
     * 
     * @param ctx
     *            web context
     */
    private void _show(IWebContext ctx, boolean readonly) {
        String pid = JOB_PID;
        ctx.setAttribute("readonly", readonly);
        try {
            UserContext.authorize(new UserPermission(
                    "/admin/discovery/schedule", Action.READ));
            JobBean job = JobBean.getPersistentJob(pid);
            if (job == null) {
                ctx.flash().error(ctx.bind(I18N_NOT_FOUND));
            } else {
                // In linked mode, edit and run are disabled, and the next performance time is
                // never set.
                if (State.isLinkedMode()) {
                    job.setEditAllowed(false);
                    job.setRunAllowed(false);
                } else {
                    String next = job.getNextPerformanceTS();
                    ctx.setAttribute(NEXT_PERFORMANCE_ATTR, next);
                }

                JobHistoryEntryIterator history = job.getJobHistory();
                ctx.setAttribute(JOB_ATTR, job);
                ctx.setAttribute(HISTORY_ATTR, history);

                Schedule schedule = job.getSchedule();
                // A description is set only when a schedule exists, but a ScheduleBean is set
                // either way, even with a null schedule.
                if (schedule != null) {
                    String desc = new ScheduleFormat().format(schedule);
                    ctx.setAttribute(SCHEDULE_DESC_ATTR, desc);
                }
                ctx.setAttribute(SCHEDULE_ATTR, new ScheduleBean(schedule));
            }
        } catch (Throwable t) {
            logger.error(NLS.bind(Messages.disco_job_error, pid), t);
            handle(ctx, I18N_NOT_ACQUIRED, t);
        }
    }
}
