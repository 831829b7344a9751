package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.audit.IAuditLogConstants;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.ConnectivityBean;
import com.ibm.servicestation.web.ui.forms.Form;

/**
 * Implements the page actions for the Administration : Connectivity page.
 */
public class ConnectivityController 
    extends FormController
    implements IAuditLogConstants
{
    //==========================================================================
    // Constants
    //==========================================================================
    private static final String COPYRIGHT =
        "Northwind Confidential\nService Station Version 1 Release 1\n(C) Copyright Northwind Labs 2011";

    private static Log logger =
        Log.getLog(ConnectivityController.class);

    private static final String
    FORM_FILENAME = "/data/ConnectivityForm.xml";

    private static final String I18N_NOT_ACQUIRED =
        "labelIbmConnNotAcquired";

    private static final String I18N_UPDATED =
        "labelIbmConnUpdated";

    private static final String I18N_NOT_UPDATED =
        "labelIbmConnNotUpdated";
            
    
    //==========================================================================
    // Constructors
    //==========================================================================

    /**
     * Construct a new controller.
     */
    public ConnectivityController()
    {
        super();
    } // ConnectivityController

    //==========================================================================
    // Methods
    //==========================================================================
    /**
     * Extract latest connectivity data from the service station
     * model object.
     *  
     * Write the connectivity data to the specified form. 
     * 
     * {@inheritDoc}
     */
    @Override
    protected void doEdit(IWebContext ctx, Form form)
    {    
        // Fetch object interfaces which provide utility functions
        ConnectivityBean path1 = ConnectivityBean.getPrimaryPath();
        
        // getPrimaryPath() runs outside this try, so a failure there escapes doEdit.
        try
        {
            // Ensure the user has the appropriate rights
        UserContext.authorize(new UserPermission("/admin/connectivity", Action.READ, new Action[0]));

            // Populate the form variables 
            path1.load();
            // Reached only after the READ check passes. Otherwise the form is left unfilled and
            // the not-acquired message is shown.
            path1.populate(form);
        }
        catch (Throwable t)
        {
            logger.error(Messages.unexpected_error, t);
            handle(ctx, I18N_NOT_ACQUIRED, t);
        }
    } // doEdit

    /**
     * Save connectivity data updates to the service station.
     * 
     * {@inheritDoc}
     */
    @Override
    protected boolean doUpdate(IWebContext ctx, Form form)
    {
        // Read before the try, so a failure in getUserName leaves doUpdate unhandled and nothing
        // is saved.
        String user = getUserName(ctx);
        ConnectivityBean path1  = ConnectivityBean.getPrimaryPath();


        try
        {
            // Ensure the user has the appropriate rights
        UserContext.authorize(new UserPermission("/admin/connectivity", Action.UPDATE, new Action[0]));

            // Make the connectivity updates and save the updates
            path1.update(form);
            // Runs only after the UPDATE check. An empty Action array grants no further actions.
            path1.save();
            
            // Pause 1 second before continuing.
            try { Thread.sleep(1000); } catch (InterruptedException e) {}
            
            // Logged only after save() returned. A failure from here on is reported as not updated
            // even though the change was saved.
            AuditLog.instance().log(0, "connectivity_updated", new Object[] { user });
            ctx.flash().info(ctx.bind(I18N_UPDATED));
            ctx.redirect().controller("main");
            
            return true;
        }
        catch (Throwable t)
        {
            logger.error(Messages.unexpected_error, t);
            handle(ctx, I18N_NOT_UPDATED, t);
            return false;
        }
    } // doUpdate


    /**
     * {@inheritDoc}
     */
    @Override
    protected String getFormFilename()
    {
        return FORM_FILENAME;
    } // getFormFilename

} // ConnectivityController
