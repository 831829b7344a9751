/*
 * Shows and changes the single port used for anchors. doEdit reads the port through ModelApiHelper
 * into the form's port field, and doUpdate writes the submitted integer back. Each closes the
 * helper in a finally block. A successful update and a cancel both return to the anchors
 * controller.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.ModelApiHelper;
import com.ibm.servicestation.web.ui.forms.Form;

/**
 * Controller for the anchors port setting.
 */
public class AnchorsPortController 
  extends FormController
  implements IModelApiConstants
{
  //==========================================================================
  // Constants
  //==========================================================================

  private static final String COPYRIGHT =
    "Northwind Confidential\nService Station Version 1 Release 1\n(C) Copyright Northwind Labs 2011";
  
  private static final String
  FORM_FILENAME = "/data/AnchorsPortForm.xml";
  
  private static final String PORT_ATTR =
    "port";
  
  private static Log logger =
    Log.getLog(AnchorsPortController.class);
  
  private static final String I18N_PORT_NOT_ACQUIRED =
    "labelAnchorsPortNotAcquired";
  
  private static final String I18N_PORT_UPDATED =
    "labelAnchorsPortUpdated";
  
  private static final String I18N_PORT_NOT_UPDATED =
    "labelAnchorsPortNotUpdated";

  //==========================================================================
  // Constructors
  //==========================================================================

  /**
   * Construct a new controller.
   */
  public AnchorsPortController()
  {
    super();
  } // AnchorsPortController

  //==========================================================================
  // Methods
  //==========================================================================

  /*
   * action
   */
  public void _cancel(IWebContext ctx)
  {
    // Cancel ignores the form and only returns to the anchors page.
    ctx.redirect().controller("anchors");
  } // _cancel
  
  /**
   * {@inheritDoc}
   */
  protected void doEdit(IWebContext ctx, Form form)
  {    
    ModelApiHelper api = new ModelApiHelper();
    api.open();
    
    try
    {
      // On failure the field stays unset and the error is reported through handle.
      form.setValue(PORT_ATTR, 
        api.getAnchorPort());
    }
    catch (Throwable t)
    {
      logger.error(Messages.unexpected_error, t);
      handle(ctx, I18N_PORT_NOT_ACQUIRED, t);
    }
    finally
    {
      api.close();
    }
  } // doEdit
  
  /**
   * Apply the form data to the anchor port.
   */
  protected boolean doUpdate(IWebContext ctx, Form form)
  {
    ModelApiHelper api = new ModelApiHelper();    
    api.open();
    
    try
    {
      // A null port becomes an exception, so the shared catch logs it and shows the not-updated
      // message without calling setAnchorPort.
      Integer port = form.getInteger(PORT_ATTR);
      if (port == null)
        throw new NullPointerException("Missing port");     
      api.setAnchorPort(port);
      ctx.flash().info(ctx.bind(I18N_PORT_UPDATED));
      // The redirect happens only after setAnchorPort returns; the method then returns true.
      ctx.redirect().controller("anchors");
      return true;
    }
    catch (Throwable t)
    {
      logger.error(Messages.unexpected_error, t);
      handle(ctx, I18N_PORT_NOT_UPDATED, t);
      return false;
    }
    finally
    {
      api.close();
    }
  } // doUpdate
  
  /**
   * {@inheritDoc}
   */
  protected String getFormFilename()
  {
    return FORM_FILENAME;
  } // getFormFilename    

} // AnchorsPortController
