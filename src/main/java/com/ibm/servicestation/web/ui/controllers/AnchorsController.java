/*
 * Lists, creates, edits and deletes anchors through the FormController lifecycle. Each action
 * opens a ModelApiHelper and closes it in a finally block. The static update method copies form
 * fields into an Anchor and doEdit does the reverse, both using RestrictionType "all" for no scope
 * restriction and "limit" for one scope set chosen by pid. _list and doEdit report anchors whose
 * scope set is missing in both the log and a flash error. Failures go to the inherited handle
 * method with a message key naming the operation.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.Anchor;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.AnchorBean;
import com.ibm.servicestation.web.ui.beans.ModelApiHelper;
import com.ibm.servicestation.web.ui.forms.Form;

import org.eclipse.osgi.util.NLS;

/**
 * Implements the page actions for the Anchors page.
 */
public class AnchorsController 
  extends FormController
  implements IModelApiConstants
{
  //==========================================================================
  // Constants
  //==========================================================================

  private static final String COPYRIGHT =
    "Northwind Confidential\nService Station Version 1 Release 1\n(C) Copyright Northwind Labs 2011";
  
  private static final String
    FORM_FILENAME = "/data/AnchorsForm.xml";
  
  private static Log logger =
    Log.getLog(AnchorsController.class);

  /**
   * Form field names; RestrictionType takes the values ALL or LIMIT, and scope carries the scope
   * set pid only in the LIMIT case.
   */
  private static final String ADDRESS_ATTR =
    "address";
  
  private static final String SCOPE_ATTR =
	    "scope";
  
  private static final String RESTRICTION_TYPE_ATTR =
	    "RestrictionType";
  
  private static final String ANCHORS_ATTR =
    "anchors";
  
  private static final String ANY_MISSING_ATTR =
    "anyMissing";
  
  private static final String ALL =
	    "all";
  
  private static final String LIMIT =
	    "limit";
  
  private static final String I18N_ANCHORS_NOT_ACQUIRED =
    "labelAnchorsNotAcquired";
  
  private static final String I18N_ANCHOR_CREATED =
    "labelAnchorCreated";
  
  private static final String I18N_ANCHOR_NOT_CREATED =
    "labelAnchorNotCreated";
  
  private static final String I18N_ANCHOR_NOT_ACQUIRED =
    "labelAnchorNotAcquired";
  
  private static final String I18N_ANCHOR_UPDATED =
    "labelAnchorUpdated";
  
  private static final String I18N_ANCHOR_NOT_UPDATED =
    "labelAnchorNotUpdated";
  
  private static final String I18N_ANCHOR_DELETED =
    "labelAnchorDeleted";
  
  private static final String I18N_ANCHOR_NOT_DELETED =
    "labelAnchorNotDeleted";
  
  private static final String I18N_ANCHOR_NOT_FOUND =
	    "labelAnchorNotFound";
  
  private static final String I18N_MISSING_SCOPE_SET =
	    "labelAnchorMissingScopeSet";
  
  //==========================================================================
  // Constructors
  //==========================================================================

  /**
   * Construct the controller.
   */
  public AnchorsController()
  {
    super();
  } // AnchorsController
  
  //==========================================================================
  // Methods
  //==========================================================================
  
  /**
   * Update an existing anchor. Populate the anchor with values found
   * in the specified form if their values are defined.
   * 
   * @param anchor An existing anchor.
   * @param form   A form with values for that anchor.
   */
  private static void update(Anchor anchor, Form form)
  {
    // Any RestrictionType other than "limit", including null, leaves scope null, which clears an
    // existing restriction. Example: "limit" with scope "p1" gives a ScopeSet with pid p1, while
    // "all" gives null.
    String restrict = form.getString(RESTRICTION_TYPE_ATTR);

    String address = form.getString(ADDRESS_ATTR);
    ScopeSet scope = null;
    
    if (LIMIT.equals(restrict))
    {
      scope = new ScopeSet();
      scope.setPid(form.getString(SCOPE_ATTR));
    }
    
    // The address is always written, even when the form value is null; for edits the field is
    // read-only (see doInit).
    anchor.setIpAddress(address);
    anchor.setScopeRestriction(scope);
  } // update

  /**
   * Handle requests to delete an existing anchor.
   * 
   * @param ctx Web context
   */
  public void _delete(IWebContext ctx)
  {
    // The entity id is the anchor's IP address.
    String address = ctx.getEntityId();    
    ModelApiHelper api = new ModelApiHelper();
    api.open();
    
    try
    {
      Anchor anchor = api.getAnchor(address);
      // An address with no anchor produces no message; only a false result from deleteAnchor
      // reports not found.
      if (anchor != null)
      {
        boolean b = api.deleteAnchor(anchor);
        if (b) 
          ctx.flash().info(ctx.bind(I18N_ANCHOR_DELETED, new Object[] {address}));
        else
          ctx.flash().error(ctx.bind(I18N_ANCHOR_NOT_FOUND));
      }
    }
    catch (Throwable t)
    {
      logger.error(NLS.bind(Messages.anchor_error, address), t);
      handle(ctx, I18N_ANCHOR_NOT_DELETED, t);      
    }
    finally
    {
      api.close();
    }
    
    // Runs after the helper is closed, on success and failure alike, and returns to the previous
    // page.
    ctx.redirect().back();
  } // _delete
     
  /**
   * action
   * {@inheritDoc}
   */
  public void _index(IWebContext ctx)
  {
    // Selects the list view, then fills its attributes by running _list in the same request.
    ctx.render().action("list");
    _list(ctx);
  } // _index
  
  /**
   * action
   * Acquire the list of anchors.
   * 
   * @param ctx A web context.
   */
  public void _list(IWebContext ctx)
  {
    ModelApiHelper api = new ModelApiHelper();
    api.open();
    
    try
    {
      boolean missing = false;
      
      // The port is published first, so it is set even if reading the anchors then fails.
      ctx.setAttribute("anchorsPort", api.getAnchorPort());
      Iterable<AnchorBean> anchors = AnchorBean.getAnchors();

      if (anchors != null)
      {
        // Each anchor with a missing scope set is logged separately, but only one flash error is
        // shown however many are missing.
        for (AnchorBean anchor : anchors)
        {
          if (anchor.isScopeSetMissing())
          {
            logger.error(NLS.bind(Messages.scope_set_restriction_not_found, anchor.getScopeSetName()));
            missing = true;
          }
        }        
      }

      ctx.setAttribute(ANCHORS_ATTR, anchors);
      
      if (missing)
      {
        ctx.flash().error(ctx.bind(I18N_MISSING_SCOPE_SET));
      }

      // Set only when no exception occurred; after a failure neither anyMissing nor anchors is
      // set.
      ctx.setAttribute(ANY_MISSING_ATTR, missing);
    }
    catch (Throwable t)
    {
      logger.error(Messages.unexpected_error, t);
      handle(ctx, I18N_ANCHORS_NOT_ACQUIRED, t);      
    }
    finally
    {
      api.close();
    }    
  } // _list
  
  /**
   * {@inheritDoc}
   */
  protected boolean doCreate(IWebContext ctx, Form form)
  {
    ModelApiHelper api = new ModelApiHelper();
    api.open();
    
    try
    {
      Anchor anchor = new Anchor();
      // The new anchor is filled from the form before it is added. Success redirects to index and
      // returns true; any failure returns false after handle.
      update(anchor, form);
      api.addAnchor(anchor);
      ctx.flash().info(ctx.bind(I18N_ANCHOR_CREATED, new Object[] {anchor.getIpAddress()}));
      ctx.redirect().action("index");
      return true;
    }
    catch (Throwable t)
    {
      logger.error(Messages.unexpected_error, t);
      handle(ctx, I18N_ANCHOR_NOT_CREATED, t);
      return false;
    }
    finally
    {
      api.close();
    }
  } // doCreate
  
  /**
   * {@inheritDoc}
   */
  protected void doEdit(IWebContext ctx, Form form)
  {
    String address = ctx.getEntityId();    
    ModelApiHelper api = new ModelApiHelper();
    api.open();
    
    try
    {
      Anchor anchor = api.getAnchor(address);
      // A missing anchor becomes an exception, so the catch reports it and redirects to index like
      // any other failure.
      if (anchor == null)
        throw new IllegalArgumentException("Anchor not found: " + address);
      
      ScopeSet scope = anchor.getScopeRestriction();
      if (scope == null)
      {
    	  form.setValue(RESTRICTION_TYPE_ATTR, ALL);
      }
      else
      {
    	  // A missing scope set is reported, but the form still shows "limit" with the stored pid,
    	  // so saving unchanged keeps the same restriction.
    	  if (scope.isMissing())
    	  {
    		  logger.error(NLS.bind(Messages.scope_set_restriction_not_found, scope.getName()));
    		  ctx.flash().error(ctx.bind(I18N_MISSING_SCOPE_SET));
    	  }

    	  form.setValue(RESTRICTION_TYPE_ATTR, LIMIT);
    	  form.setValue(SCOPE_ATTR, scope.getPid());
      }
      
      form.setEntityId(address);
      form.setValue(ADDRESS_ATTR, anchor.getIpAddress());
    }
    catch (Throwable t)
    {
      logger.error(NLS.bind(Messages.anchor_error, address), t);
      handle(ctx, I18N_ANCHOR_NOT_ACQUIRED, t);
      ctx.redirect().action("index");
    }
    finally
    {
      api.close();
    }
  } // doEdit
  
  /**
   * {@inheritDoc}
   */
  protected void doInit(IWebContext ctx, Form form, Method method)
  {
    // Only Update and Edit lock the address, because it identifies the anchor being changed;
    // create leaves it editable.
    if ((method == Method.Update) || (method == Method.Edit))
    {
      // cannot modify the IP address of an existing anchor
      form.setReadonly(ADDRESS_ATTR, true);  
    }
  } // doInit
  
  /**
   * {@inheritDoc}
   */
  protected boolean doUpdate(IWebContext ctx, Form form)
  {
    String address = ctx.getEntityId();
    ModelApiHelper api = new ModelApiHelper();
    api.open();

    try
    {
      Anchor anchor = api.getAnchor(address);
      // A missing anchor and a false result from updateAnchor both fall through to the not-updated
      // message.
      if (anchor != null)
      {
        update(anchor, form);
        boolean b = api.updateAnchor(anchor);
        if (b) 
        {
          ctx.flash().info(ctx.bind(I18N_ANCHOR_UPDATED,new Object[] {address}));
          ctx.redirect().action("index");
          return true;
        }
      }      
      
      ctx.flash().error(ctx.bind(I18N_ANCHOR_NOT_UPDATED));
    }
    catch (Throwable t)
    {
      logger.error(NLS.bind(Messages.anchor_error, address), t);
      handle(ctx, I18N_ANCHOR_NOT_UPDATED, t);
      return false;
    }
    finally
    {
      api.close();
    }

    // Reached after the not-updated message; an exception returns false from the catch instead.
    return false;
  } // doUpdate
  
  /**
   * {@inheritDoc}
   */
  protected String getFormFilename()
  {
    return FORM_FILENAME;
  } // getFormFilename  
  
} // AnchorsController
