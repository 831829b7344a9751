/*
 * Handles the lifecycle commands: suspend and resume hardware detection and discovery, restart,
 * and power off. Each action method gets the IControl service from a ServiceTracker opened on
 * Activator.context and closes the tracker in finally. Unless the request is marked confirmed,
 * restart and power-off first check whether a job is running. If one is, they return a
 * confirmation prompt instead of acting, so a repeated, confirmed request is needed.
 * authorizeCommand admits each command only by POST from a logged-in user with EXECUTE on the
 * matching /admin/shutdown path.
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
import com.ibm.servicestation.web.ui.beans.JobBean;
import com.ibm.servicestation.web.ui.controllers.V2Controller;

import java.lang.invoke.MethodHandles;
import java.util.List;

import org.osgi.util.tracker.ServiceTracker;

public class ShutdownHandler extends AbstractHandler {
    public static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022"; //$NON-NLS-1$

    private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    private static final String SUSPENDED = "labelShutdownSuspended"; //$NON-NLS-1$
    private static final String RESUMED = "labelShutdownResumed"; //$NON-NLS-1$
    private static final String NOT_RESUMED = "labelShutdownNotResumed"; //$NON-NLS-1$
    private static final String NOT_SUSPENDED = "labelShutdownNotSuspended"; //$NON-NLS-1$
    private static final String NOT_RESTARTED = "labelShutdownNotRestarted"; //$NON-NLS-1$
    private static final String NOT_SHUTDOWN = "labelShutdownNotPwrOff"; //$NON-NLS-1$

    /**
     * These keys go into the confirmation payload unbound, unlike the other keys, which pass
     * through ctx.bind.
     */
    private static final String RESTART_JOBS_RUNNING = "labelShutdownRestartJobsRunningConfirm";
    private static final String RESTART_UPDATE_RUNNING = "labelShutdownRestartUpdateRunningConfirm";
    private static final String POWEROFF_JOBS_RUNNING = "labelShutdownPwrOffJobsRunningConfirm";
    private static final String POWEROFF_UPDATE_RUNNING = "labelShutdownPwrOffUpdateRunningConfirm";
    private static final String DISPLAY_CONFIRMATION = "displayConfirmation";
    private static final String MESSAGE = "message";
    private static final String TYPE_UPDATE = "update";
    private static final String TYPE_OTHER = "other";

    /**
     * This delay goes to IControl restart and shutdown as DELAY.getTime().
     */
    private static final Duration DELAY = new Duration(0,0,0,30);

    public ShutdownHandler(final V2Controller controller) {
        super(controller);
    }

    /**
     * Suspend hardware detection and discovery processes.
     *
     * @param ajaxResponse
     */
    public void _ajaxSuspend(AjaxResponse ajaxResponse) {
        boolean success = true;
        IWebContext ctx = getWebContext();
        // The tracker is opened for each request. getService returns null when no IControl is
        // tracked, and the resulting exception is reported as a failure.
        final ServiceTracker<IControl, IControl> tracker = new ServiceTracker<>(Activator.context, IControl.class.getName(), null);
        tracker.open();

        try {
            IControl control = tracker.getService();
            // The audit entry is written only after suspend returns without throwing.
            control.suspend();
            // Log the fact that this action was done
            AuditLog.instance().log(0, "labelAuditLifecycleSuspend", //$NON-NLS-1$
                    new Object[] { getUserName() });
            ajaxResponse.info(ctx.bind(SUSPENDED));
        } catch (Throwable t) {
            success = false;
            logger.error(Messages.unexpected_error, t);
            ajaxResponse.error(ctx.bind(NOT_SUSPENDED));
        } finally {
            tracker.close();
        }
        ajaxResponse.setSuccess(success);
    }

    /**
     * Resume discovery and device detection
     *
     * @param ajaxResponse
     */
    public void _ajaxResume(AjaxResponse ajaxResponse) {
        boolean success = true;
        IWebContext ctx = getWebContext();
        final ServiceTracker<IControl, IControl> tracker = new ServiceTracker<>(Activator.context, IControl.class.getName(), null);
        tracker.open();


        try {
            IControl control = tracker.getService();
            // As with suspend, the audit entry follows only a successful resume.
            control.resume();
            // Log the fact that this action was done
            AuditLog.instance().log(0, "labelAuditLifecycleResume", //$NON-NLS-1$
                    new Object[] { getUserName() });
            ajaxResponse.info(ctx.bind(RESUMED));
        } catch (Throwable t) {
            success = false;
            logger.error(Messages.unexpected_error, t);
            ajaxResponse.error(ctx.bind(NOT_RESUMED));
        } finally {
            tracker.close();
        }
        ajaxResponse.setSuccess(success);
    }

    /**
     * Restart the TSA
     *
     * @param ajaxResponse
     */
    public void _ajaxRestart(AjaxResponse ajaxResponse) {
        boolean success = true;
        IWebContext ctx = getWebContext();

        final ServiceTracker<IControl, IControl> tracker = new ServiceTracker<>(Activator.context, IControl.class.getName(), null);
        tracker.open();
        
        // Any non-null confirmed value, even an empty one, skips the running-job check.
        String confirmed = getHttpParameter("confirmed");
        String jobType = null;

        try {
            if(confirmed == null){
                jobType = getJobRunningType ();
            }
             
            // A running job turns the response into a confirmation prompt. The message key tells
            // whether it is the update job or another job. success stays true and no restart is
            // requested.
            if(jobType != null){
                try {
                    ajaxResponse.addPayload(DISPLAY_CONFIRMATION, true);
                    if(jobType.equals(TYPE_UPDATE)){ 
                       ajaxResponse.addPayload(MESSAGE, RESTART_UPDATE_RUNNING);   
                    }else{
                       ajaxResponse.addPayload(MESSAGE, RESTART_JOBS_RUNNING);
                    }
                } catch (Throwable t) {
                    success = false;
                    logger.error(Messages.unexpected_error, t);
                    ajaxResponse.error(ctx.bind(NOT_RESTARTED));            
                }
                
            }else{
                try {
                        final IControl control = tracker.getService();
                        // Restart is requested with the current user's name and the fixed delay.
                        // No audit entry is written here.
                        control.restart(getUserName(), DELAY.getTime());
                 } catch (Throwable t) {
                        success = false;
                        logger.error(Messages.unexpected_error, t);
                        ajaxResponse.error(ctx.bind(NOT_RESTARTED));
                }
            }      
        } finally {
            tracker.close();
        }
        
        ajaxResponse.setSuccess(success);
    }
    /**
     * Issues a TSA shutdown request.
     *
     * @param ajaxResponse
     */
    public void _ajaxPoweroff(AjaxResponse ajaxResponse) {
        boolean success = true;
        IWebContext ctx = getWebContext();

        final ServiceTracker<IControl, IControl> tracker = new ServiceTracker<>(Activator.context, IControl.class.getName(), null);
        tracker.open();   
        
        try {
            // Power-off reads confirmation from the request's entity id rather than from a
            // confirmed parameter.
            String confirmed = ctx.getEntityId();
            String jobType = null;
            
            if(confirmed == null){
                jobType = getJobRunningType ();
            }
            
            if(jobType != null){
                try {
                    ajaxResponse.addPayload(DISPLAY_CONFIRMATION, true);
                    if(jobType.equals(TYPE_UPDATE)){     
                       ajaxResponse.addPayload(MESSAGE, POWEROFF_UPDATE_RUNNING);
                    }else{
                       ajaxResponse.addPayload(MESSAGE, POWEROFF_JOBS_RUNNING);
                    }
                } catch (Throwable t) {
                    success = false;                 
                    logger.error(Messages.unexpected_error, t);
                    ajaxResponse.error(ctx.bind(NOT_SHUTDOWN));             
                }
                
            }else{  
                try {
                       final IControl control = tracker.getService();
                       // Shutdown is requested like restart, with the user's name and DELAY.
                       control.shutdown(getUserName(), DELAY.getTime());
                } catch (Throwable t) {
                    success = false;
                    logger.error(Messages.unexpected_error, t);
                    ajaxResponse.error(ctx.bind(NOT_SHUTDOWN));
                }
            }  
        } finally {
            tracker.close();
        }

        ajaxResponse.setSuccess(success);
    }

    
    /**
     * 
     * Check status of jobs and search if there is any job running.
     * 
     * @return jobType 
     */
     
    private String getJobRunningType () { 
        
        List<JobBean> jobs = null;
        String type = null;
                    
        jobs = JobBean.getJobs(true, true);
       
        // Returns update if any running job is named update (ignoring case), other if some other
        // job is running, or null if none is. The break stops at the first update job, so update
        // outranks other. For example, running jobs [scan, update] give update.
        for(int i=0; i < jobs.size(); i++){
            JobBean job = jobs.get(i);
            if(job.isRunning()){
                if((job.getName()).equalsIgnoreCase("update")){
                    type = "update";
                    break;
                }else{
                    type = "other";
                }
            }
        } 
        return type; 
    }

    @Override
    public boolean authorizeCommand(String command) {
        boolean authorized = false;
        UserPermission userPermission = null;

        // Every command here must arrive as POST.
        setHttpAuthorizedMethods("POST");

        if (isUserLoggedIn()) {
            try {
                // Each command needs EXECUTE on its own /admin/shutdown path. An unknown command
                // leaves userPermission null and returns false.
                switch (command) {

                    case "ajaxSuspend":
                        userPermission = new UserPermission("/admin/shutdown/suspend", Action.EXECUTE);
                        break;
                    case "ajaxResume":
                        userPermission = new UserPermission("/admin/shutdown/resume", Action.EXECUTE);
                        break;
                    case "ajaxRestart":
                        userPermission = new UserPermission("/admin/shutdown/restart", Action.EXECUTE);
                        break;
                    case "ajaxPoweroff":
                        userPermission = new UserPermission("/admin/shutdown/shutdown", Action.EXECUTE);
                        break;
                    default:
                        authorized= false;
                }
                if (userPermission != null) {
                    UserContext.authorize(userPermission);
                    authorized = true;
                }
            } catch (Exception e) {
                logger.warn("Unauthorized (command: " + command + ").", e); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        return authorized;
    }
}
