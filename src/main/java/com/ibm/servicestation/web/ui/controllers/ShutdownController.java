/*
 * Handles the system lifecycle actions restart, resume, shutdown and suspend. Each action looks up
 * the IControl service through a newly opened OSGi ServiceTracker, invokes the matching operation,
 * and closes the tracker in finally. On success the user is sent to the main controller; on any
 * Throwable the error is logged, passed to handle with that action's message key, and the user is
 * sent to this controller's index. doIndex checks READ permission on the shutdown admin path
 * before the form is shown.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.audit.IAuditLogConstants;
import com.ibm.servicestation.control.IControl;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.utils.Duration;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.forms.Form;

import org.osgi.util.tracker.ServiceTracker;

/**
 * Controller for System Shutdown
 * 
 */
public class ShutdownController extends FormController implements IAuditLogConstants {

    private static final String COPYRIGHT = "Example Confidential\n" +
                                            "Service Station Version 1 Release 1\n" + 
    										"(C) Copyright Example Corp. 2011";
    
    private static Log logger = Log.getLog(ShutdownController.class);

    private static final String FORM_FILENAME = "/data/ShutdownForm.xml";
    
    private static final String SUSPENDED  = "labelShutdownSuspended";
    private static final String RESUMED = "labelShutdownResumed";
    private static final String NOT_RESUMED = "labelShutdownNotResumed";
    private static final String NOT_SUSPENDED = "labelShutdownNotSuspended";
    private static final String NOT_RESTARTED = "labelShutdownNotRestarted";
    private static final String NOT_SHUTDOWN = "labelShutdownNotPwrOff";
    /**
     * Delay passed together with the user name to restart and shutdown; suspend and resume take no
     * delay.
     */
    private static final Duration DELAY = new Duration(0,0,0,30);

    /**
     * Restart
     * 
     * @param ctx
     */
    public void _restart(IWebContext ctx){
        logger.info(Messages.shutdown_restart_requested);
        // If no IControl service is registered, getService returns null and the call on it throws,
        // which the catch block reports with the not-restarted message.
        ServiceTracker tracker = new ServiceTracker(Activator.context, IControl.class.getName(), null);
        tracker.open();
        try {
            IControl control = (IControl) tracker.getService();
            control.restart(getUserName(ctx), DELAY.getTime());  
            // Restart and shutdown set no flash message and write no audit entry here, unlike
            // resume and suspend.
            ctx.redirect().controller("main");
        } 
        catch (Throwable t) {
            logger.error(Messages.unexpected_error, t);
            handle(ctx, NOT_RESTARTED, t);
            ctx.redirect().action("index");
        } 
        finally {
            tracker.close();
        }
    }
    
    /**
     * Resume
     * 
     * @param ctx
     */
    public void _resume(IWebContext ctx) {
    	logger.info(Messages.shutdown_resume_requested);
        ServiceTracker tracker = new ServiceTracker(Activator.context, IControl.class.getName(), null);
        tracker.open();
        try {
            IControl control = (IControl) tracker.getService();
            control.resume();            
            // The audit entry is written only after resume returns, so a resume that throws leaves
            // no audit record.
            AuditLog.instance().log(0, "lifecycle_resume", getUserName(ctx));
            ctx.flash().info(ctx.bind(RESUMED));
            ctx.redirect().controller("main");
        } 
        catch (Throwable t) {
            logger.error(Messages.unexpected_error, t);
            handle(ctx, NOT_RESUMED, t);
            ctx.redirect().action("index");
        } 
        finally {
            tracker.close();
        }
    }

    /**
     * Shutdown
     * 
     * @param ctx
     */
    public void _shutdown(IWebContext ctx){
        logger.info(Messages.shutdown_shutdown_requested);
        ServiceTracker tracker = new ServiceTracker(Activator.context, IControl.class.getName(), null);
        tracker.open();
        try {
            IControl control = (IControl) tracker.getService();
            control.shutdown(getUserName(ctx), DELAY.getTime());  
            ctx.redirect().controller("main");
        } 
        catch (Throwable t) {
            logger.error(Messages.unexpected_error, t);
            handle(ctx, NOT_SHUTDOWN, t);
            ctx.redirect().action("index");
        } 
        finally {
            tracker.close();
        }
    }

    
    /**
     * Suspend
     * 
     * @param ctx
     */
    public void _suspend(IWebContext ctx){
    	logger.info(Messages.shutdown_suspend_requested);
        ServiceTracker tracker = new ServiceTracker(Activator.context, IControl.class.getName(), null);
        tracker.open();
        try {
            IControl control = (IControl) tracker.getService();
            control.suspend();
            // As with resume, the audit entry and the success message follow the suspend call.
            AuditLog.instance().log(0, "lifecycle_suspend", getUserName(ctx));
            ctx.flash().info(ctx.bind(SUSPENDED));
            ctx.redirect().controller("main");
        } 
        catch (Throwable t) {
            logger.error(Messages.unexpected_error, t);
            handle(ctx, NOT_SUSPENDED, t);
            ctx.redirect().action("index");
        } 
        finally {
            tracker.close();
        }
    }


    @Override
    protected void doIndex(IWebContext ctx, Form form) {
    	// Check the security privileges
    	UserContext.authorize(new UserPermission("/admin/shutdown", Action.READ));

    	// The permission check comes first, so the inherited index handling runs only after
    	// authorize has returned.
    	super.doIndex(ctx, form);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.servicestation.web.ui.controllers.FormController#getFormFilename()
     */
    @Override
    protected String getFormFilename() {
        return FORM_FILENAME;
    }
    
}
