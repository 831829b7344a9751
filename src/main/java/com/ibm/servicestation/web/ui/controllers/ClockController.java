/*
 * Reads and saves the system clock settings through ClockBean, checking the user's permission on
 * "/admin/clock" before each operation. doEdit loads the clock and copies it into the form.
 * doUpdate applies the form, saves, waits one second, writes an audit entry and returns to the
 * main page. isRestartRequired decides from the submitted form whether a reboot is needed.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.ClockBean;
import com.ibm.servicestation.web.ui.forms.Form;

/**
 * Implements the page actions for the Clock page.
 */
public class ClockController 
  extends FormController 
{
  //==========================================================================
  // Constants
  //==========================================================================

  private static final String COPYRIGHT =
	    "Northwind Confidential\nService Station Version 1 Release 1\n(C) Copyright Northwind Labs 2011";
	    
  private static final String
  FORM_FILENAME = "/data/ClockForm.xml";
  
  private static Log logger =
    Log.getLog(ClockController.class);
  
  private static final String I18N_NOT_ACQUIRED =
    "labelClockNotAcquired";
  
  private static final String I18N_UPDATED =
    "labelClockUpdated";
  
  private static final String I18N_NOT_UPDATED =
    "labelClockNotUpdated";
  
  //==========================================================================
  // Constructors
  //==========================================================================

  /**
   * Construct a new controller.
   */
  public ClockController()
  {
    super();
  } // ClockController

  //==========================================================================
  // Methods
  //==========================================================================
  
  /**
   * Extract latest clock data from the service station
   * model object.
   *  
   * Write the clock data to the specified form. 
   * 
   * {@inheritDoc}
   */
  protected void doEdit(IWebContext ctx, Form form)
  {
    // getSystemClock is called outside the try, so an exception there is not reported through
    // handle.
    ClockBean clock = ClockBean.getSystemClock();
    try
    {
      // A refused READ permission is caught like a load failure and reported with the not-acquired
      // message.
      UserContext.authorize(new UserPermission("/admin/clock", Action.READ));
      clock.load();
      clock.populate(form);  
    }
    catch (Throwable t)
    {
      logger.error(Messages.unexpected_error, t);
      handle(ctx, I18N_NOT_ACQUIRED, t);
    }
  } // doEdit
  
  /**
   * Save clock data updates to the service station.
   * 
   * {@inheritDoc}
   */
  protected boolean doUpdate(IWebContext ctx, Form form)
  {
    ClockBean clock = ClockBean.getSystemClock();    
    try
    {    
      // Authorization runs before the form values are applied, so a refused user changes nothing.
      UserContext.authorize(new UserPermission("/admin/clock", Action.UPDATE));
      clock.update(form);
      clock.save();
      
      // Pause 1 second before continuing.
      try { Thread.sleep(1000L); } catch (InterruptedException e) { }
      // The audit entry records the user name after the one-second pause; an interrupt during the
      // pause is ignored.
      AuditLog.instance().log(0, "clock_updated", new Object[] { getUserName(ctx) });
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
  protected String getFormFilename()
  {
    return FORM_FILENAME;
  } // getFormFilename  
  
  /**
   * {@inheritDoc}
   */
  protected boolean isRestartRequired(Form form)
  {
    // Delegates to ClockBean.isRebootRequired with the submitted form.
    return ClockBean.isRebootRequired(form);
  } // isRestartRequired
	  
} // ClockController
