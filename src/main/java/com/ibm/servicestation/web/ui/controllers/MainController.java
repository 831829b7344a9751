/*
 * Drives the console dashboard. _summary gathers the inventory summary from its background job,
 * along with product data, the dashboard's jobs and system health, as view attributes, and _index
 * reuses it with the summary view. _stop cancels a job chosen by entity id, reports the outcome as
 * a flash message and always returns to the index.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.JobBean;
import com.ibm.servicestation.web.ui.beans.ProductInfoBean;
import com.ibm.servicestation.web.ui.beans.SystemHealthBean;
import com.ibm.servicestation.web.ui.jobs.InventorySummaryJob;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

/**
 * The controller responsible for the core console view, including the main
 * navigation bar and the Dashboard.
 * 
 */
public class MainController extends AbstractController {

    // Logger.
    private static Log logger = Log.getLog(MainController.class);

    // Copyright notice.
    private static final String COPYRIGHT = "IBM Confidential\n" + //$NON-NLS-1$
            "Service Station Version 1 Release 1\n" + //$NON-NLS-1$
            "(C) Copyright IBM Corp. 2011"; //$NON-NLS-1$

    // Constants.
    private static final String STATE_ATTR = "state"; //$NON-NLS-1$

    private static final String SUMMARY_ATTR = "inventorySummary"; //$NON-NLS-1$

    private static final String PRODUCT_DATA_ATTR = "productData"; //$NON-NLS-1$

    private static final String JOBS_ATTR = "jobs"; //$NON-NLS-1$

    private static final String SYSTEM_HEALTH_ATTR = "systemHealth"; //$NON-NLS-1$

    // Messages.
    private static final String I18N_JOB_NOT_FOUND = "labelJobNotFound"; //$NON-NLS-1$

    private static final String I18N_JOB_STOPPED = "labelJobStopped"; //$NON-NLS-1$

    private static final String I18N_JOB_RUNNING = "labelJobCurrentlyRunning"; //$NON-NLS-1$

    private static final String I18N_JOB_NOT_STOPPED = "labelJobNotStopped"; //$NON-NLS-1$

    private static final String I18N_GENERATION_IN_PROGRESS = "labelReportGenerationInProgress"; //$NON-NLS-1$


    // index renders the summary.
    public void _index(IWebContext ctx) {
        // The attributes are filled first and then the "summary" view is chosen, so index and
        // summary display the same page.
        _summary(ctx);
        ctx.render().action("summary");
    }

    // Returns main dashboard summary.
    public void _summary(IWebContext ctx) {

        ctx.setAttribute("refreshDelay", 60);

        try {
            InventorySummaryJob job = InventorySummaryJob.getJob();
            // With no job, neither the summary nor the state attribute is set.
            if (job != null) {
                ctx.setAttribute(SUMMARY_ATTR, job.getSummary());
                // The in-progress message is set only while the job is in Job.RUNNING; in any
                // other state the attribute is left unset.
                if (job.getState() == Job.RUNNING) {
                    ctx.setAttribute(STATE_ATTR, ctx.bind(I18N_GENERATION_IN_PROGRESS));
                }
            }
            ctx.setAttribute(PRODUCT_DATA_ATTR, ProductInfoBean.getProductData());

            // Jobs shown on the dashboard.
            ctx.setAttribute(JOBS_ATTR, JobBean.getJobs(false, true));
            ctx.setAttribute(SYSTEM_HEALTH_ATTR, SystemHealthBean.getInstance());
        } catch (Exception e) {
            // An Exception stops the remaining steps, but the attributes set before it stay
            // available to the view.
            ctx.flash().error(NLS.bind(Messages.main_unexpected_error, e.getMessage()), e);
        }
    }

    // Cancel/stop a job.
    public void _stop(IWebContext ctx) {
        String id = ctx.getEntityId();
        try {
            JobBean job = JobBean.getJob(id);
            if (job == null) {
                ctx.flash().error(ctx.bind(I18N_JOB_NOT_FOUND));
            } else if (job.cancel()) {
                ctx.flash().info(ctx.bind(I18N_JOB_STOPPED, job.getName()));
            } else {
                ctx.flash().warning(ctx.bind(I18N_JOB_RUNNING, job.getName()));
            }
        } catch (Throwable t) {
            logger.error(NLS.bind(Messages.job_error, id), t);
            ctx.flash().error(ctx.bind(I18N_JOB_NOT_STOPPED), t);
        }
        // The redirect runs on every outcome, so the flash message appears on the dashboard.
        ctx.redirect().action("index"); //$NON-NLS-1$
    }
}
