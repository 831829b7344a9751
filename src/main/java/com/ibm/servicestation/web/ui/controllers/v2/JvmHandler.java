/*
 * Serves one AJAX command that returns JVM and platform details as JSON, and checks the user's
 * permission for it first. authorizeCommand returns true only when the user is logged in, the
 * command name maps to a permission, and UserContext.authorize returns without throwing.
 * _getJvmInfo then builds new beans and adds their JSON as two payloads.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.beans.JvmBean;
import com.ibm.servicestation.web.ui.beans.PlatformBean;
import com.ibm.servicestation.web.ui.controllers.V2Controller;

import java.lang.invoke.MethodHandles;

import org.apache.wink.json4j.JSONException;

public class JvmHandler extends AbstractHandler
{
  static final String COPYRIGHT =
                 "Example Corp Confidential\n" + 
                 "Technical Support Appliance Version 2 Release 11 Modification 0\n" + 
                 "(C) Copyright Example Corp. 2011, 2022";

  private static Log logger =
    Log.getLog(MethodHandles.lookup().lookupClass());

  //  Constructor:
  //
  ////////////////////////////////////////////////////////////////////////////
  public JvmHandler(V2Controller controller)
  {
    super(controller);
  }

  @Override
  public boolean authorizeCommand(String command)
  {
    boolean authorized = false;
    // Without a login, no permission is looked up and the method returns false.
    if(isUserLoggedIn())
    {
      try
      {
        UserPermission permission = null;
        switch(command)
        {
          case "getJvmInfo":
            // Reading JVM info requires UPDATE, not READ, on "/debug/jvm".
            permission = new UserPermission("/debug/jvm", Action.UPDATE);
            break;

          default:
            authorized = false;
        }
        // Unknown commands leave permission null, so they are never authorized.
        if(permission != null)
        {
          UserContext.authorize(permission);
          authorized = true;
        }
      }
      catch(Exception e)
      {
        // Any exception from authorize, including a denial, is logged and leaves the result false.
        logger.warn("Unauthorized (command: " + command + ").", e);
      }

    }

    return authorized;
  }

  //////////////////////////////////////////////////////////////////////////
  //AJAX Handlers
  //////////////////////////////////////////////////////////////////////////
  public void _getJvmInfo(AjaxResponse ajaxResponse)
  {
    boolean success = false;
    JvmBean jvm = new JvmBean();
    PlatformBean platform = new PlatformBean();
    try
    {
      ajaxResponse.addPayload("jvm", jvm.toJSON());
      ajaxResponse.addPayload("platform", platform.toJSON());
      // This is reached only if both toJSON calls succeed. If the jvm conversion throws, the
      // platform payload is never added.
      success = true;
    }
    catch(JSONException jsonException)
    {
      ajaxResponse.setException(jsonException);
    }

    // Called on both paths, so a JSON failure reports false together with the exception.
    ajaxResponse.setSuccess(success);
  }
}
