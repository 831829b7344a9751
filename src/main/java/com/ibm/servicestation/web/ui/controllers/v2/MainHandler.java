package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.backup.IBackup;
import com.ibm.servicestation.connectivity.ecc.EntityIdProvider;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.ssl.ICertificateInfo;
import com.ibm.servicestation.ssl.ISslServerCertificate;
import com.ibm.servicestation.utils.I18nUtils;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.ContactAssociationBean;
import com.ibm.servicestation.web.ui.beans.JobBean;
import com.ibm.servicestation.web.ui.beans.LicenseSettingsBean;
import com.ibm.servicestation.web.ui.beans.ProductInfoBean;
import com.ibm.servicestation.web.ui.beans.SystemHealthBean;
import com.ibm.servicestation.web.ui.controllers.V2Controller;
import com.ibm.servicestation.web.ui.jobs.InventorySummaryJob;
import com.ibm.servicestation.web.ui.reports.InventoryObjectsModel;
import com.ibm.servicestation.web.ui.utils.RegistrationFilesUpdater;

import java.lang.invoke.MethodHandles;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.osgi.util.tracker.ServiceTracker;

/**
 * A request handler that processes commands for the v2 UI controller and handles requests for the
 * Summary page content.
 */
public class MainHandler extends AbstractHandler {
    public static final String COPYRIGHT =
            "IBM Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n"
                    + "(C) Copyright IBM Corp. 2011, 2022";

    /**
     * lookupClass() resolves to the enclosing class, so this line names the right logger even when
     * copied into another handler.
     */
    private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    private static final String CERT_CERTIFICATE_AGE_ERR = "labelCertificateAgeExceed";

    /**
     * Constructor of {@code MainHandler}.
     *
     * @param controller the {@link V2Controller} instance that created and
     *        is associated with this RequestHandler instance.
     */
    public MainHandler(V2Controller controller) {
        super(controller);
    }

    /**
     * @see com.ibm.servicestation.web.ui.controllers.v2.AbstractHandler#authorizeCommand(java.lang.String)
     */
    @Override
    public boolean authorizeCommand(String command) {
        // Heartbeat needs no login but is accepted only over POST. Stopping a job needs a
        // logged-in administrator, and the summary needs any logged-in user. Every other command
        // is refused.
        boolean result = false;
        switch (command) {
            case "ajaxHeartbeat":
                setHttpAuthorizedMethods("POST");
                result = true;
                break;
            case "ajaxStopJob":
                result = isUserLoggedIn() && isUserAdministrator();
                break;
            case "getSysSummary":
                result = isUserLoggedIn();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * This method is used as a heartbeat request by the client UI. Invoking this method (via AJAX)
     * should essentially keep the session from timing out.
     *
     * @param ajaxResponse The instance of {@link AjaxResponse} that this method should store any data
     *        that it wishes to serve back to the client
     */
    public void _ajaxHeartbeat(AjaxResponse ajaxResponse) {
        ajaxResponse.setSuccess(true);
    }

    /**
     * The method for stopping jobs of the recurring jobs kind.
     *
     * @param ajaxResponse the instance of {@link AjaxResponse} that this method should store any data
     *        that it wishes to serve back to the client
     */
    public void _ajaxStopJob(AjaxResponse ajaxResponse) {
        // The job to stop is identified by the entity id of the current request.
        IWebContext ctx = this.getWebContext();
        String id = ctx.getEntityId();
        boolean success = false;
        String I18N_JOB_NOT_FOUND = "labelJobNotFound";
        String I18N_JOB_STOPPED = "labelJobStopped";
        String I18N_JOB_RUNNING = "labelJobCurrentlyRunning";
        String I18N_JOB_NOT_STOPPED = "labelJobNotStopped";

        try {
            JobBean job = JobBean.getJob(id);
            if (job == null) {
                ajaxResponse.error(ctx.bind(I18N_JOB_NOT_FOUND));
            } else {
                // A job that refuses to cancel is reported as still running. This counts as a
                // handled outcome, so success is true in both branches.
                if (job.cancel()) {
                    String jobName = I18nUtils.resolveI18nLabelByMessage(job.getName());
                    // Display task name in UI only if there is matched label in the locale resource
                    // file, otherwise the task name from native layer would be displayed as it is.
                    jobName = (jobName == job.getName()) ? jobName : ctx.bind(jobName);
                    ajaxResponse.info(ctx.bind(I18N_JOB_STOPPED, jobName));
                    success = true;
                } else {
                    String jobName = I18nUtils.resolveI18nLabelByMessage(job.getName());
                    // Display task name in UI only if there is matched label in the locale resource
                    // file, otherwise the task name from native layer would be displayed as it is.
                    jobName = (jobName == job.getName()) ? jobName : ctx.bind(jobName);
                    ajaxResponse.warn(ctx.bind(I18N_JOB_RUNNING, jobName));
                    success = true;
                }
            }
        } catch (Throwable t) {
            // Any Throwable, including Errors, is reported as "not stopped" and leaves success
            // false.
            ajaxResponse.error(ctx.bind(I18N_JOB_NOT_STOPPED));
            ajaxResponse.setException(t);
            logger.error(NLS.bind(Messages.job_error, id), t);
        }
        // False only when the job was not found or an exception was thrown.
        ajaxResponse.setSuccess(success);
    }

    /**
     * Builds the Summary page data for the current appliance.
     *
     * @param ajaxResponse The instance of {@link AjaxResponse} that this method
     *        should store any data that it wishes to serve back to the client
     */
    public void _getSysSummary(AjaxResponse ajaxResponse) {
        // Declared outside the try so the finally block can close whichever trackers were opened.
        ServiceTracker<IBackup, IBackup> backupServiceTracker = null;
        ServiceTracker<ISslServerCertificate, ISslServerCertificate> sslCertificateTracker =
                null;
        IBackup backupService = null;
        LicenseSettingsBean licenseSettings = null;
        Long licenseAcceptanceTime = null;
        InventorySummaryJob inventorySummaryJob = null;
        boolean success = false;
        List<JobBean> jobs = null;
        JSONArray jsonJobs = null;
        String user = this.getUserName();
        try {
            // A tracker is opened and closed for each request. When no backup service is
            // registered, getService() returns null and the license time is not forwarded.
            backupServiceTracker = new ServiceTracker<IBackup, IBackup>(Activator.context,
                    IBackup.class.getName(), null);
            backupServiceTracker.open();
            backupService = backupServiceTracker.getService();
            if (backupService != null) {
                licenseSettings = LicenseSettingsBean.getLicenseSettings();
                // load() runs before the acceptance time is read, so the value is current rather
                // than whatever the bean held before.
                licenseSettings.load();
                licenseAcceptanceTime = licenseSettings.getLicenseAcceptanceTime();

                // pass the license acceptance time to the backup service;
                // it is null when the customer has not accepted the license.
                if (licenseAcceptanceTime == null) {
                    // Both branches pass the same value; the split only adds the debug message.
                    logger.debug("The license has not accepted by customer.");
                    backupService.updateLicenseAcceptanceTime(null);
                } else {
                    backupService.updateLicenseAcceptanceTime(licenseAcceptanceTime);
                }
            }

            inventorySummaryJob = InventorySummaryJob.getJob();
            if (inventorySummaryJob != null) {
                InventoryObjectsModel summary = inventorySummaryJob.getSummary();

                // JSONObject.NULL keeps the key in the payload, so the client sees an explicit
                // null instead of a missing field.
                ajaxResponse.addPayload("inventorySummary", summary != null ? summary.toJSON() : JSONObject.NULL);

                // find if the inventory summary job is running (state 4) or not and display accordingly.
                ajaxResponse.addPayload("isInventorySummaryJobRunning", inventorySummaryJob.getState() == Job.RUNNING);
            } else {
                // Same keys as the branch above, so the payload shape does not depend on whether
                // the job exists.
                ajaxResponse.addPayload("inventorySummary", JSONObject.NULL);
                ajaxResponse.addPayload("isInventorySummaryJobRunning", Boolean.FALSE);
            }
            jobs = JobBean.getJobs(false, true);
            // Always an array; it stays empty when getJobs returns null.
            jsonJobs = new JSONArray();
            if (jobs != null) {
                for (JobBean job : jobs) {
                    jsonJobs.put(job.toJSON());
                }
            }
            // invoke the inventory summary job explicitly while clearing inventory data is running
            boolean clearInventoryDataJob = inventorySummaryJob != null && inventorySummaryJob.isClearInventoryRunning();
            // Reached only when getJob() returned a job above. While clearing runs, every summary
            // request starts the summary job again, under the requesting user's name.
            if (clearInventoryDataJob) {
                logger.debug("is clear inventory data job completed " + clearInventoryDataJob);
                runInventorySummaryJob(user);
            }

            ajaxResponse.addPayload("jobs", jsonJobs);
            ajaxResponse.addPayload("productData", ProductInfoBean.getProductData().toJSON());
            ajaxResponse.addPayload("systemHealth", SystemHealthBean.getInstance().toJSON());

            // Set before the registration, contact association and certificate steps. If one of
            // those throws, the catch adds an error message but the response still reports
            // success.
            success = true;
            // update the registration files if the ecc entity was deleted
            boolean registrationUpdated = RegistrationFilesUpdater
                    .updatePostDeletedEntityId(EntityIdProvider.getEccEntityId());
            // Persist the contact association in the background when a retry is allowed
            // or the registration files were updated.
            if (ContactAssociationBean.isRetryJobAllowed(System.currentTimeMillis()) || registrationUpdated) {
                logger.debug("Contact Association job triggered by the Summary page.");
                // Runs on its own thread so the summary response does not wait for the persist.
                // The thread is not joined, and its outcome is not part of this response.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ContactAssociationBean.persistContactAssociation(System.currentTimeMillis());
                    }
                }).start();
            }

            // display a warning with cert message only if there are less than 90 days left to expiration
            sslCertificateTracker = new ServiceTracker<ISslServerCertificate, ISslServerCertificate>(Activator.context,
                    ISslServerCertificate.class.getName(), null);
            // Closed in the finally block together with the backup tracker.
            sslCertificateTracker.open();
            ISslServerCertificate ssl = sslCertificateTracker.getService();
            ICertificateInfo certInfo = (ssl != null) ? ssl.getCertificateInfo() : null;
            if ((certInfo != null) && (certInfo.getNotAfter() != null)) {
                Date now = new Date();
                // Only certificates that have not yet expired are considered; an expired one
                // produces no warning here.
                if (certInfo.getNotAfter().getTime() > now.getTime()) {
                    // Whole days, truncated. For example, 89 days 23 hours gives 89 and warns,
                    // while exactly 90 days gives 90 and does not.
                    long cert_expiry_days = ChronoUnit.DAYS.between(now.toInstant(), certInfo.getNotAfter().toInstant());
                    if (cert_expiry_days < 90) {
                        ajaxResponse.warn(getWebContext().bind(CERT_CERTIFICATE_AGE_ERR, cert_expiry_days));
                    }
                }
            }

        } catch (Exception e) {
            ajaxResponse.error(getWebContext().bind("labelMainUnexpectedError", e.getMessage()));
            ajaxResponse.setException(e);
            logger.error("Unexpected error when building system summary data.", e);
        } finally {
            // Close failures are ignored so that one tracker failing to close cannot stop the
            // other from closing or replace the response.
            if (backupServiceTracker != null) {
                try {
                    backupServiceTracker.close();
                } catch (Exception e) {
                    // no action
                }
            }
            if (sslCertificateTracker != null) {
                try {
                    sslCertificateTracker.close();
                } catch (Exception e) {
                    // no action
                }
            }
        }

        // Set after cleanup so the flag reflects the try block only.
        ajaxResponse.setSuccess(success);
    }

    public void runInventorySummaryJob(String user) {
        // Starts the inventory summary job immediately on behalf of the given user.
        InventorySummaryJob job = InventorySummaryJob.getJob();
        assert (job != null);
        job.runNow(user);
        logger.debug("Inventory summary job triggered....");
    }

}
