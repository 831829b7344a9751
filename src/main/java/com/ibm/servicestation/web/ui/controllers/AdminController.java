/*
 * Handles sign-in, sign-out and a session debug switch for the admin pages. _login first honours
 * any lockout deadline stored in the HTTP session. It then checks the submitted name and password
 * against the user admin service, found through an OSGi ServiceTracker. On success it moves the
 * principal and authorization into a fresh session; on failure it counts the attempt. The
 * failedAttempts and allowAt session attributes carry state between login requests, so the lockout
 * applies per session. _logout invalidates the session and clears the request and thread
 * authorization.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.AccountOption;
import com.ibm.servicestation.security.IAuthorization;
import com.ibm.servicestation.security.ISecurityConstants;
import com.ibm.servicestation.security.IUserAdmin;
import com.ibm.servicestation.security.UserAccount;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPrincipal;
import com.ibm.servicestation.utils.DateTimeFormat;
import com.ibm.servicestation.utils.Duration;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.State;

import java.security.Principal;
import java.util.Calendar;

import javax.servlet.http.HttpSession;

import org.osgi.util.tracker.ServiceTracker;

/**
 * Implements the page actions for the Admin page.
 */
public class AdminController 
  extends AbstractController
  implements ISecurityConstants
{
  //==========================================================================
  // Fields
  //==========================================================================
  
  private static final String COPYRIGHT =
	    "Northwind Confidential\nService Station Version 1 Release 1\n(C) Copyright Northwind Labs 2011";

  private static Log logger =
    Log.getLog(AdminController.class);
  
  /**
   * Parameter and attribute keys for _login. The username is also set as a request attribute after
   * it passes validation, and allowAt holds the Calendar after which a locked session may try
   * again.
   */
  private static final String USERNAME_ATTR = "username";
  private static final String PASSWORD_ATTR = "password";
  private static final String DURATION_ATTR = "duration";
  private static final String ALLOW_AT_ATTR = "allowAt";

  /**
   * After three failed attempts in one session, login is refused for FAILED_INACTIVE_INTERVAL
   * seconds, that is 2 * 60 = 120 seconds.
   */
  private static final int MAX_FAILS = 3;
  private static final int ONE_MIN = 60; // seconds
  private static final int FAILED_INACTIVE_INTERVAL = 2 * ONE_MIN; // 2 min
  
  private static final String I18N_MISSING_USER   = "labelLoginMissingUsername";
  private static final String I18N_MISSING_PASSW  = "labelLoginMissingPassword";
  private static final String I18N_ERROR          = "labelLoginError";
  private static final String I18N_UNKNOWN_USER   = "labelLoginUnknownUser";
  private static final String I18N_INVALID_PASSW  = "labelLoginInvalidPassword";
  private static final String I18N_DEBUG_ON       = "labelDebugOn";
  private static final String I18N_DEBUG_OFF      = "labelDebugOff";

  //==========================================================================
  // Constructors
  //==========================================================================

  /**
   * Construct a new controller.
   */
  public AdminController()
  {
    super();
  } // AdminController
  
  //==========================================================================
  // Methods
  //==========================================================================
  
  /**
   * Turn the session debug flag on or off and report the resulting state.
   */
  public void _debug(IWebContext ctx)
  {    
    // The entity id picks the change. "on" or "true" sets the session flag, "off" or "false"
    // removes it, and any other value only reports the current state.
    String s = ctx.getEntityId();
    if (("on".equals(s)) || ("true".equals(s)))
      ctx.setSessionAttribute("DEBUG", Boolean.TRUE);
    else if (("off".equals(s)) || ("false".equals(s)))
      ctx.setSessionAttribute("DEBUG", null);

    String key = null;
    // Reports on if either the global State flag or the session flag is set, so "off" still
    // reports on while State.isDebug() is true.
    if (State.isDebug() || Boolean.TRUE.equals(ctx.getSessionAttribute("DEBUG")))
      key = I18N_DEBUG_ON;
    else
      key = I18N_DEBUG_OFF;
    
    ctx.flash().info(ctx.bind(key));
    ctx.redirect().controller("main");
  } // _debug
  
  //==========================================================================
  // Methods for actions
  //==========================================================================

  /**
   * action
   * {@inheritDoc}
   */
  public void _index(IWebContext ctx)
  {    
    // nothing to do here
  } // _index

  /**
   * action
   * 
   * Check to see if we are allowed to log in. Sessions can be locked for
   * a period of time after maximum number of failed attempts is reached. 
   */
  public void _login(IWebContext ctx)
  {
    HttpSession session = ctx.getSession();
    // While now is not after the stored deadline, the remaining time goes to the error view and no
    // login is attempted.
    Calendar when = (Calendar) session.getAttribute(ALLOW_AT_ATTR);
    if (when != null)
    {
      Calendar now = Calendar.getInstance();
      Duration d = new Duration(when, now);
      if (now.after(when) == false)
      {
        ctx.setAttribute(DURATION_ATTR, DateTimeFormat.Compact.format(d));
        ctx.render().action("error");
        return;
      }
      else
      {
        // Once the lock has expired, the deadline and the count are both dropped, giving a fresh
        // set of three attempts.
        session.removeAttribute(ALLOW_AT_ATTR);
        session.removeAttribute("failedAttempts");
      } 
    }
    
    // Get the user name & password from the HTTP request
    String username = ctx.getParameter(USERNAME_ATTR);
    String password = ctx.getParameter(PASSWORD_ATTR);
    
    // Are we missing parameters? 
    if ((username == null) || (password == null))
      return;
    
    // Don't reprocess the request if the user is already logged in
    Principal principal = (Principal) session.getAttribute("userPrincipal");
    // A session that already holds a principal goes straight to the main page without its
    // credentials being checked.
    if (principal != null)
    {
      ctx.redirect().controller("main");
      return;
    }
    
    // Validate the user name
    if ((username == null) || "".equals(username.trim()))
    {
      // A blank or whitespace-only name or password returns before any lookup and is not counted
      // as a failed attempt.
      ctx.flash().error(ctx.bind(I18N_MISSING_USER));
      return;
    }
    else
      ctx.setAttribute(USERNAME_ATTR, username);
    
    // Validate the password
    if ((password == null) || "".equals(password.trim()))
    {
      ctx.flash().error(ctx.bind(I18N_MISSING_PASSW));
      return;
    }

    // Look up the User Admin service
    ServiceTracker st = new ServiceTracker(Activator.context, IUserAdmin.class.getName(), null);
    // The tracker is opened before getService and closed in the finally block on every path. With
    // no service registered, getService returns null and the resulting exception is reported by
    // the outer catch.
    st.open();

    try
    {
      IUserAdmin admin = (IUserAdmin) st.getService();
      // Stays null unless getAuthorization succeeds, so an unknown user, a disabled account and a
      // rejected password all reach the failure branch.
      IAuthorization authorization = null;
      
      // Look up the user name
      UserAccount user = admin.getUserByName(username);
      if (user == null)
      {
        ctx.flash().error(ctx.bind(I18N_UNKNOWN_USER));
      }

      else if (user.getOptions().contains(AccountOption.ACCOUNT_DISABLED))
      {
        ctx.flash().error("Account is disabled");
      }
      
      else 
      {
        try
        {
          // A SecurityException counts as a wrong password; any other exception goes to the outer
          // catch and is not counted.
          authorization = admin.getAuthorization(user, password);
        }
        catch (SecurityException e)
        {
          ctx.flash().error(ctx.bind(I18N_INVALID_PASSW));
        } 
      }
      
      if ((user != null) && (authorization != null))
      {
        // The pre-login session is invalidated and a new one obtained, so the principal and
        // authorization live only in a session created after authentication.
        session.invalidate();
        session = ctx.getSession();
        session.setAttribute("userPrincipal", new UserPrincipal(username));
        session.setAttribute("userAuthorization", authorization);
        session.removeAttribute("failedAttempts");
        session.setMaxInactiveInterval(INACTIVE_INTERVAL);
        
        if (user.getOptions().contains(AccountOption.USER_MUST_CHANGE_PASSWORD))
          ctx.setSessionAttribute("password_change_required", Boolean.TRUE);

        ctx.redirect().controller("main");
      }
      else
      {        
        // Example: failures store 1, then 2, then 3. The third reaches MAX_FAILS, so allowAt is
        // set to now plus 120 seconds and the error view shows that wait.
        Integer failed = (Integer) session.getAttribute("failedAttempts");
        if (failed == null)
          failed = new Integer(1);
        else
          failed = new Integer(failed.intValue() + 1);
        
        session.setAttribute("failedAttempts", failed);
        
        if (failed.intValue() >= MAX_FAILS)
        {
          Calendar now = Calendar.getInstance();
          // The deadline is a clone, so now stays unchanged for the Duration shown to the user.
          when = (Calendar) now.clone();
          when.add(Calendar.SECOND, FAILED_INACTIVE_INTERVAL);
          
          session.setAttribute(ALLOW_AT_ATTR, when);
          Duration d = new Duration(when, now);
          ctx.setAttribute(DURATION_ATTR, DateTimeFormat.Compact.format(d));
          ctx.render().action("error");
        }
      }
    }
    catch (Throwable t)
    {
      logger.error(Messages.unexpected_error, t);
      ctx.flash().error(ctx.bind(I18N_ERROR, new Object[] {t}));
    }
    finally
    {
      st.close();
    }
    
    return;
  } // _login 
  
  /**
   * action
   * {@inheritDoc}
   */
  public void _logout(IWebContext ctx)
  {
    HttpSession session = ctx.getSession();    
    try
    {
      // Invalidation can throw, for example on an already invalid session. That is only logged at
      // debug level, so logout still completes.
      session.invalidate();
    }
    catch (Throwable t)
    {
      logger.debug("Unexpected error invalidating session: " + t, t);
    }
    
    // Clearing these request attributes and the UserContext authorization keeps the rest of this
    // request from seeing the signed-out user.
    ctx.setAttribute("userPrincipal", null);
    ctx.setAttribute("userAuthorization", null);
    UserContext.setAuthorization(null);
  } // _logout

} // AdminController
