/*
 * Runs console command lines through ConsoleBean and shows their output. _process builds a bean
 * for the submitted command, keeps it in the HTTP session and redirects to _index. _index displays
 * the output of the session's bean or, when none exists, of a fresh bean given "?".
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.beans.ConsoleBean;

/**
 * Implements the page actions for the Administration: Utilities page.
 */
public class ConsoleController 
  extends AbstractController
{
  //==========================================================================
  // Constants
  //==========================================================================

  private static final String COPYRIGHT =
    "Northwind Confidential\nService Station Version 1 Release 1\n(C) Copyright Northwind Labs 2011";
  
  private static final String CONSOLE_BEAN = "console.bean";
  
  private static Log logger =
    Log.getLog(ConsoleController.class);
  
  //==========================================================================
  // Constructors
  //==========================================================================

  /**
   * Construct a new controller.
   */
  public ConsoleController()
  {
    super();
  } // ConsoleController

  //==========================================================================
  // Methods
  //==========================================================================
  
  /*
   * action 
   */
  public void _index(IWebContext ctx)
  {
    ConsoleBean bean = 
      (ConsoleBean) ctx.getSessionAttribute(CONSOLE_BEAN);
   
    // The fallback bean is not stored, so it is rebuilt on each visit until a command is
    // processed.
    if (bean == null)
    {
      bean = new ConsoleBean();
      bean.processCmdline("?");
    }
    
    ctx.setAttribute("output", bean.getOutput());
    ctx.setAttribute("console", bean);
    ctx.setAttribute("wideContent", true);
  } // _index
  
  /**
   * action
   * Process the specified command line and redirect to the console page.
   * 
   * @param ctx A non-null web context.
   */
  public void _process(IWebContext ctx)
  {
    String cmdline = ctx.getParameter("command");
    
    try
    {
      // A null or empty command is replaced by "?".
      if ((cmdline == null) || "".equals(cmdline))
        cmdline = "?";
      
      ConsoleBean bean = new ConsoleBean();
      // The bean is stored before the command runs, so _index still finds it if processCmdline
      // throws.
      ctx.setSessionAttribute(CONSOLE_BEAN, bean);
      bean.processCmdline(cmdline);
    }
    catch (Throwable t)
    {
      String msg = t.getMessage();
      logger.debug(msg,  t);
      ctx.flash().error(msg, t);
    }
    
    // Redirecting means the output is always shown by _index, including after a failed command.
    ctx.redirect().action("index");
  } // _process

} // ConsoleController
