/*
 * Lets the logged-in user change their own password and read how old their current password is.
 * _ajaxUpdate gets the IUserAdmin service through a ServiceTracker that is opened for the request
 * and closed in finally. It then checks the current password by asking for an authorization,
 * compares and validates the new password, stores it, writes an audit entry and clears the
 * session's password_change_required flag. authorizeCommand admits both commands for any caller
 * and limits ajaxUpdate to POST.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.IAuthorization;
import com.ibm.servicestation.security.IUserAdmin;
import com.ibm.servicestation.security.PolicyException;
import com.ibm.servicestation.security.UserAccount;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.controllers.V2Controller;
import com.ibm.servicestation.web.ui.validation.CheckPassword;

import java.lang.invoke.MethodHandles;
import java.util.Locale;

import org.osgi.util.tracker.ServiceTracker;

public class PasswordHandler extends AbstractHandler
{
  static final String COPYRIGHT = "Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

  private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

  private static final String CURRENT_PASSWORD = "currPassword";
  private static final String I18N_CURRENT_PASSWORD_INVALID = "labelCurrentPasswordInvalid";

  private static final String I18N_UPDATED = "labelPasswordUpdated";

  private static final String I18N_NOT_UPDATED = "labelPasswordNotUpdated";

  private static final String PASSWORD = "password";
  private static final String PASSWORD_CONFIRM = "password_confirm";

  private static final String PASSWORD_CHANGE_REQUIRED_ATTR = "password_change_required";

  public PasswordHandler(final V2Controller controller)
  {
    super(controller);
  }

  @Override
  public boolean authorizeCommand(String command)
  {
    boolean result = false;
    // Neither command gets a permission check here; the only restriction is the HTTP method, and
    // only for ajaxUpdate.
    switch (command)
    {
      case "getPasswordAge":
        result = true;
        break;
      case "ajaxUpdate":
        result = true;
        setHttpAuthorizedMethods("POST");
        break;
      default:
        result = false;
    }
    return result;
  }

  /*
   * POST request
   * Changes the password of the logged in user after checking the current
   * password and validating the new one.
   */
  public void _ajaxUpdate(AjaxResponse ajaxResponse)
  {
    boolean success = true;

    IWebContext ctx = getWebContext();

    // An existing executeWizard attribute is overwritten with "true" whatever its old value; when
    // the attribute is absent, nothing is set.
    if (ctx.getSessionAttribute("executeWizard") != null)
    {
      ctx.setSessionAttribute("executeWizard", "true");
    }

    String userName = getUserName();
    String currentPassword = getHttpParameter(CURRENT_PASSWORD);

    ServiceTracker<IUserAdmin, IUserAdmin> st = new ServiceTracker<IUserAdmin, IUserAdmin>(
        Activator.context,
        IUserAdmin.class.getName(), null);
    // The tracker must be open before getService is called, and the finally block closes it on
    // every path.
    st.open();

    try
    {
      // If no IUserAdmin is tracked, getService returns null. The NullPointerException that
      // follows ends in the generic not-updated message.
      IUserAdmin admin = st.getService();
      UserAccount user = admin.getUserByName(userName);
      if (user == null)
      {
        // An unknown user also lands in the Throwable handler, so the client sees only the generic
        // not-updated message.
        throw new IllegalArgumentException("Unknown user: " + userName);
      }
      IAuthorization authorization = null;
      try
      {
        // A SecurityException from the check is swallowed and leaves authorization null, so it is
        // reported exactly like a wrong current password.
        authorization = admin.getAuthorization(user, currentPassword);
      }
      catch (SecurityException se)
      {
      }

      if (authorization == null)
      {
        // current password is invalid
        ajaxResponse.error(ctx.bind(I18N_CURRENT_PASSWORD_INVALID));
        success = false;

      }

      if (success)
      {
        String password = getHttpParameter(PASSWORD);
        String password_confirm = getHttpParameter(PASSWORD_CONFIRM);

        // If the new password parameter is null, this call throws and the request ends in the
        // Throwable handler.
        if (password.equals(password_confirm))
        {
          String validation = CheckPassword.instance().validate(password, Locale.getDefault(), ctx);

          // A non-null result from validate is the text explaining why the new password is
          // rejected.
          if (validation != null)
          {
            ajaxResponse.error(validation);
            success = false;
          }
        }
        else
        {
          // When the two entries differ, the error text is whatever the validator returns for a
          // null password.
          ajaxResponse.error(CheckPassword.instance().validate(null, Locale.getDefault(), ctx));
          success = false;
        }

        if (success)
        {
          // save it
          try
          {
            admin.updateUser(user, password, true, true, true);
          }
          catch (PolicyException pe)
          {
            // The PolicyException message is passed to the client unchanged, and no audit entry is
            // written.
            ajaxResponse.error(pe.getMessage());
            success = false;
          }

          if (success)
          {
            // record the change in the appliance audit log
            AuditLog.instance().log(0, "labelAuditPasswordChanged",
                new Object[] { userName });

            logger.info(ctx.bind("labelAuditPasswordChanged", new Object[] { userName }) +
                " " + userName);
            ajaxResponse.info(ctx.bind(I18N_UPDATED));

            // Password Updated, remove required property password_change_required
            ctx.setSessionAttribute(PASSWORD_CHANGE_REQUIRED_ATTR, null);
          }
        }
      }
    }
    catch (Throwable t)
    {
      success = false;
      ajaxResponse.error(ctx.bind(I18N_NOT_UPDATED));
      // The exception is attached to the response as well as the localized message.
      ajaxResponse.setException(t);
    }
    finally
    {
      st.close();
    }

    ajaxResponse.setSuccess(success);
  }

  /*
   * Returns the age of the current password of the logged in user
   * as "passwordAge".
   */
  public void _getPasswordAge(AjaxResponse ajaxResponse)
  {
    int passwordAge = 0;
    boolean success = false;

    // Without a user account the payload still carries passwordAge 0, but success is false, which
    // tells it apart from a real age of 0.
    if (getUserAccount() != null)
    {
      passwordAge = getUserAccount().getCurrentPasswordAge();

      success = true;
    }

    ajaxResponse.addPayload("passwordAge", passwordAge);
    ajaxResponse.setSuccess(success);
  }
}
