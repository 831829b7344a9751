/*
 * Web controller that checks for a software update and starts it through an update-admin OSGi
 * service. Each handler opens a ServiceTracker on the bundle context, looks the service up once
 * and closes the tracker afterwards, so no service reference is held between requests. _check
 * stores the found update info in the request for the check form. _perform starts the update,
 * writes an audit entry and then redirects to the main controller, whatever the outcome. Both
 * handlers report failures through flash messages.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.audit.AuditLogRecord;
import com.ibm.servicestation.audit.IAuditLogConstants;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.update.IUpdateAdmin;
import com.ibm.servicestation.update.IUpdateConstants;
import com.ibm.servicestation.update.UpdateInfo;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.Messages;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.util.tracker.ServiceTracker;

public class UpdateController extends FormController implements IUpdateConstants, IAuditLogConstants {

	private static final String COPYRIGHT = "Example Confidential\nService Station Version 1 Release 1\n(C) Copyright Example Corp. 2011"; //$NON-NLS-1$

	private static final String FORM_FILENAME = "/data/UpdateCheckForm.xml"; //$NON-NLS-1$
	private static final String UPDATE_ATTR = "update"; //$NON-NLS-1$

	private static Log logger = Log.getLog(UpdateController.class);

	// I18N text constants
	private static final String I18N_NOT_ACQUIRED = "labelUpdateNotAcquired";//$NON-NLS-1$
	private static final String I18N_INITIATED = "labelUpdateInitiated";//$NON-NLS-1$
	private static final String I18N_NOT_INITIATED = "labelUpdateNotInitiated";//$NON-NLS-1$
	
	@Override
	protected String getFormFilename() {
		return FORM_FILENAME;
	}

	public void _check(IWebContext ctx) {
		// A new tracker is made for each call, and getService returns null when no update-admin
		// service is registered, which is handled just below.
		ServiceTracker tracker = new ServiceTracker(Activator.context, IUpdateAdmin.class.getName(), null);
        tracker.open();
        try {
            IUpdateAdmin updateAdmin = (IUpdateAdmin) tracker.getService();
            if (updateAdmin == null) {
            	logger.error(Messages.no_update_admin_found);
        		ctx.flash().error(ctx.bind(I18N_NOT_ACQUIRED));
            } else {
                try {
            		UpdateInfo info = updateAdmin.getUpdate("com.ibm.servicestation.update.servicestation"); //$NON-NLS-1$
            		ctx.setAttribute(UPDATE_ATTR, info);
                }catch (Throwable e) {
                    logger.error(Messages.unexpected_error, e);
                    IStatus status = new Status(IStatus.ERROR, "com.ibm.servicestation.web.ui", "update_check_failed", e); //$NON-NLS-1$ //$NON-NLS-2$
                    AuditLogRecord record = new AuditLogRecord(status);
                    // The service may turn the exception into a status of its own; when it does,
                    // that status is added as a child, so the audit entry holds both the generic
                    // and the detailed cause.
                    IStatus error = updateAdmin.getUpdateError(e);
                    if (error != null)
                    		record.addChild(new AuditLogRecord(error));
                    AuditLog.instance().log(record);
                    ctx.flash().error(ctx.bind(I18N_NOT_ACQUIRED), e);
                }
            }
        } finally {
            // Closing the tracker in finally releases it even when the lookup or the check throws.
            tracker.close();
        }
	}

	public void _perform(IWebContext ctx) {
		String user = getUserName(ctx);
		ServiceTracker tracker = new ServiceTracker(Activator.context, IUpdateAdmin.class.getName(), null);
        tracker.open();
		try {
	        IUpdateAdmin updateAdmin = (IUpdateAdmin) tracker.getService();
	        if (updateAdmin == null) {
	        		// Thrown so that a missing service goes through the same catch below as any
	        		// other failure and shows the not-initiated message.
	        		throw new NullPointerException(Messages.no_update_admin_found);
	        }
	        	updateAdmin.performUpdate(user, "com.ibm.servicestation.update.servicestation", 0); //$NON-NLS-1$
	        	// Logged only after performUpdate returns normally, so a start that throws leaves
	        	// no initiated entry.
	        	AuditLog.instance().log(0, "update_initiated", new Object[] {user}); //$NON-NLS-1$
			ctx.flash().info(ctx.bind(I18N_INITIATED));
		} catch (Throwable e) {
			logger.error(Messages.unexpected_error, e);
			ctx.flash().error(ctx.bind(I18N_NOT_INITIATED), e);
		}
		// Reached on success and on failure alike, so every call ends with a redirect to the main
		// controller.
		ctx.redirect().controller("main"); //$NON-NLS-1$
	}

}
