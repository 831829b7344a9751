package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.web.IWebContext;

/**
 * Implements the page actions for the Administration page.
 */
public class AdministrationController 
  extends AbstractController
{
  //==========================================================================
  // Constants
  //==========================================================================

  private static final String COPYRIGHT =
    "Northwind Confidential\nService Station Version 1 Release 1\n(C) Copyright Northwind Labs 2011";
  
  //==========================================================================
  // Constructors
  //==========================================================================

  /**
   * Construct the controller.
   */
  public AdministrationController()
  {
    // Holds no state. Its only action, _index, sets no request attributes and issues no redirect
    // or render call.
    super();
  } // AdministrationController

  //==========================================================================
  // Methods
  //==========================================================================

  /**
   * action
   * {@inheritDoc}
   */
  public void _index(IWebContext ctx)
  {
    // nothing to do
  } // _index

} // AdministrationController
