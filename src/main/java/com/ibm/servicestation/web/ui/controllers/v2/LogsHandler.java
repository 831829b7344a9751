/*
 * Serves the activity-log AJAX commands: fetch one entry, fetch a sorted page of entries, and
 * clear the log. authorizeCommand maps each command to a permission. Each handler reads its
 * parameters from the web context, queries the AuditLog singleton, converts entries with the
 * recursive auditLogEntryToJSON, and always ends by calling setSuccess. If reading the list throws
 * AuditLogReadException, the log is cleared and a corruption entry is recorded. The fresh, unpaged
 * list is then returned in place of the requested page.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.audit.AuditLogReadException;
import com.ibm.servicestation.audit.IAuditLogEntry;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.LogEntryBean;
import com.ibm.servicestation.web.ui.controllers.V2Controller;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.security.AccessControlException;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.core.runtime.IStatus;

public class LogsHandler extends AbstractHandler
{


  public static final String COPYRIGHT =
                 "Example Corp Confidential\n" + 
                 "Technical Support Appliance Version 2 Release 11 Modification 0\n" + 
                 "(C) Copyright Example Corp. 2011, 2022";

  private static final Log logger =
    Log.getLog(MethodHandles.lookup().lookupClass());

  /**
   * These message keys are bound through the web context into response messages. NOT_ACQUIRED is
   * used for every read failure in both getters.
   */
  private static final String I18N_NOT_ACQUIRED =
    "labelActivityLogNotAcquired";

  private static final String I18N_NOT_CLEARED = "labelActivityLogNotCleared";

  private static final String I18N_CLEARED = "labelActivityLogCleared";

  //  Constructor:
  //
  //////////////////////////////////////////////////////////////////////////
  public LogsHandler(V2Controller controller)
  {
    super(controller);
  }

  //////////////////////////////////////////////////////////////////////////
  @Override
  public boolean authorizeCommand(String command)
  {
    boolean result = false;

    UserPermission userPermission = null;

    switch(command)
    {
      case "getLogEntry":
        userPermission = new UserPermission("/activitylog", Action.READ);
        break;
      case "getLogEntries":
        userPermission = new UserPermission("/activitylog", Action.READ);
        break;
      case "ajaxClear":
        // Clearing uses a permission built without an explicit Action, unlike the read commands.
        userPermission = new UserPermission("/activitylog/clear");
        break;
      default:
        result = false;
    }

    // Only a normal return from authorize sets true. An AccessControlException is swallowed and
    // leaves false, while any other exception propagates to the caller.
    if(userPermission != null)
    {
      try
      {
        UserContext.authorize(userPermission);
        result = true;
      }
      catch(AccessControlException e)
      {
      }
    }

    return result;
  }

  //////////////////////////////////////////////////////////////////////////

  //////////////////////////////////////////////////////////////////////////
  //AJAX Handlers
  //////////////////////////////////////////////////////////////////////////
  public void _getLogEntry(AjaxResponse ajaxResponse)
  {
    IWebContext ctx = getWebContext();
    // A web-context parameter takes precedence, and the raw HTTP parameter is the fallback.
    String pId = ctx.getParameter("id") != null ? //$NON-NLS-1$
                       ctx.getParameter("id") : //$NON-NLS-1$
                       getHttpParameter("id");  //$NON-NLS-1$

    boolean success = true;

    // A missing id marks failure and is logged, but no error message is added to the response.
    if(pId == null)
    {
      logger.error("Invalid parameters (ID is null)."); //$NON-NLS-1$
      success = false;
    }

    if(success)
    {
      try
      {
        AuditLog log = AuditLog.instance();
        IAuditLogEntry entry = log.getEntry(ctx.getLocale(), pId);

        // The assignment inside the condition makes an unknown id (null entry) a failure, again
        // without an error message.
        if((success = (entry != null)))
        {
          ajaxResponse.addPayload("entry", auditLogEntryToJSON(entry)); //$NON-NLS-1$
        }
      }
      catch(Throwable t)
      {
        success = false;
        logger.error(Messages.log_error, t);
        ajaxResponse.error(ctx.bind(I18N_NOT_ACQUIRED));
        ajaxResponse.setException(t);
      }
    }

    ajaxResponse.setSuccess(success);
  }

  //////////////////////////////////////////////////////////////////////////
  public void _getLogEntries(AjaxResponse ajaxResponse)
  {
    IWebContext ctx = getWebContext();
    String pPage = ctx.getParameter("page") != null ? //$NON-NLS-1$
                       ctx.getParameter("page") : //$NON-NLS-1$
                       getHttpParameter("page");  //$NON-NLS-1$

    String pEntriesPerPage = ctx.getParameter("entriesPerPage") != null ? //$NON-NLS-1$
                                   ctx.getParameter("entriesPerPage") : //$NON-NLS-1$
                                   getHttpParameter("entriesPerPage"); //$NON-NLS-1$
    String pOrderBy = ctx.getParameter("orderBy"); //$NON-NLS-1$
    String pAscending = ctx.getParameter("ascending"); //$NON-NLS-1$
    // The collator follows the user's locale and is used only for "message" ordering.
    final Collator collator = Collator.getInstance(UserContext.getLocale());
    // Boolean.parseBoolean is true only for "true" in any case. An absent or other value means
    // descending order.
    final Boolean ascending =
      pAscending != null && Boolean.parseBoolean(pAscending);

    // Defaults are page 1 with 20 entries per page. Pages are 1-based.
    int page = 1, entriesPerPage = 20;
    boolean success = true;
    try
    {
      if(pPage != null)
      {
        page = Integer.parseInt(pPage, 10);
      }
      if(pEntriesPerPage != null)
      {
        entriesPerPage = Integer.parseInt(pEntriesPerPage, 10);
      }
    }
    catch(NumberFormatException nfe)
    {
      // A non-numeric page or size skips the read entirely and adds no response message.
      success = false;
      logger.error("Invalid parameters."); //$NON-NLS-1$
    }
    if(success)
    {
      try
      {
        AuditLog log = AuditLog.instance();

        List<IAuditLogEntry> list = log.getAllEntriesList(ctx.getLocale());
        final int size = list.size();
        // Example: page 3, 20 per page, 45 entries gives from = 40 and to = min(60, 45) = 45, so 5
        // entries. Page 4 gives from = 60 and to = 45, and page 0 gives a negative from. subList
        // then throws, and the Throwable handler reports the failure.
        final int from = (page - 1) * entriesPerPage;
        final int to = Math.min(from + entriesPerPage, size);
        Iterable<IAuditLogEntry> entries = null;

        JSONArray jsonEntries = new JSONArray();
        // Without orderBy, entries keep the order the log returns them in.
        if(pOrderBy != null)
        {
          Comparator<IAuditLogEntry> comparator =
            new Comparator<IAuditLogEntry>()
            {
              public int compare(IAuditLogEntry a, IAuditLogEntry b)
              {
                int result = 0;

                // An unrecognized orderBy makes every comparison 0. Because Collections.sort is
                // stable, the original order is kept.
                if(pOrderBy.equals("severity")) //$NON-NLS-1$
                {
                  result = Integer.compare(a.getSeverity(), b.getSeverity());
                }
                else
                {
                  if(pOrderBy.equals("time")) //$NON-NLS-1$
                  {
                    result = Long.compare(a.getCreated(), b.getCreated());
                  }
                  else
                  {
                    if(pOrderBy.equals("message")) //$NON-NLS-1$
                    {
                      result =
                        collator.compare(a.getMessage(), b.getMessage());
                    }
                  }
                }

                // Multiplying by -1 reverses the natural order for descending, which is the
                // default.
                return result * (ascending ? 1 : -1);
              }
            };
          Collections.sort(list, comparator);
        }

        // The page is a subList view of the sorted list. "total" below is the full size, so the
        // client can compute the page count.
        entries = list.subList(from, to);
        for(IAuditLogEntry entry : entries)
        {
          jsonEntries.add(auditLogEntryToJSON(entry));
        }

        ajaxResponse.addPayload("entries", jsonEntries); //$NON-NLS-1$
        ajaxResponse.addPayload("total", size); //$NON-NLS-1$
      }
      catch(AuditLogReadException ae)
      {
        // Recovery clears the whole log and records that it was corrupted. The list read
        // afterwards ignores page, size and order.
        AuditLog.instance().clear();
        AuditLog.instance().log(IStatus.OK, "labelAuditLogCorrupted");

        try
        {
          List<IAuditLogEntry> list =
            AuditLog.instance().getAllEntriesList(ctx.getLocale());
          JSONArray jsonEntries = new JSONArray();
          for(IAuditLogEntry entry : list)
          {
            jsonEntries.add(auditLogEntryToJSON(entry));
          }

          ajaxResponse.addPayload("entries", jsonEntries); //$NON-NLS-1$
          ajaxResponse.addPayload("total", list.size()); //$NON-NLS-1$
        }
        catch(IOException e)
        {
          // A failure while re-reading after recovery is reported like any other read failure.
          success = false;
          logger.error(Messages.log_error, e);
          ajaxResponse.error(ctx.bind(I18N_NOT_ACQUIRED));
          ajaxResponse.setException(e);
        }

      }
      catch(Throwable t)
      {
        // This catches everything else, including out-of-range page arithmetic and JSON errors.
        success = false;
        logger.error(Messages.log_error, t);
        ajaxResponse.error(ctx.bind(I18N_NOT_ACQUIRED));
        ajaxResponse.setException(t);
      }
    }

    ajaxResponse.setSuccess(success);
  }

  //////////////////////////////////////////////////////////////////////////
  public void _ajaxClear(AjaxResponse ajaxResponse)
  {
    // This stays false unless clear returns normally.
    boolean success = false;
    IWebContext ctx = getWebContext();

    try
    {
      AuditLog.instance().clear();
      // The confirmation message is added before success is set. If binding it throws, the handler
      // reports a failure even though the log is already cleared.
      ajaxResponse.info(ctx.bind(I18N_CLEARED));
      success = true;
    }
    catch(Throwable t)
    {
      success = false;
      ajaxResponse.setException(t);
      ajaxResponse.error(ctx.bind(I18N_NOT_CLEARED));
      logger.error(Messages.log_error, t);
    }
    ajaxResponse.setSuccess(success);
  }

  //////////////////////////////////////////////////////////////////////////
  public static JSONObject auditLogEntryToJSON(IAuditLogEntry entry)
  {
    // A null entry yields null. If a JSON error occurs, the error is logged and the partly filled
    // object is returned.
    JSONObject jsonEntry = null;

    if(entry != null)
    {
      LogEntryBean uiBean = new LogEntryBean(entry);

      IAuditLogEntry[] children = entry.getChildren();
      JSONArray jsonChildren = new JSONArray();
      jsonEntry = new JSONObject();
      try
      {
        // Children are converted recursively before the parent's fields, so grandchildren nest
        // inside each child. Each child is flagged isChild.
        if(children != null && children.length > 0)
        {
          for(IAuditLogEntry child : children)
          {
            JSONObject jsonChild = auditLogEntryToJSON(child);
            jsonChild.put("isChild", true); //$NON-NLS-1$
            jsonChildren.add(jsonChild);
          }
        }

        jsonEntry.put("id", uiBean.getId()); //$NON-NLS-1$
        jsonEntry.put("severity", uiBean.getSeverity()); //$NON-NLS-1$
        jsonEntry.put("time", uiBean.getCreated()); //$NON-NLS-1$
        jsonEntry.put("message", uiBean.getMessage()); //$NON-NLS-1$
        jsonEntry.put("label", uiBean.getLabel()); //$NON-NLS-1$

        JSONArray jsonArgs = new JSONArray();
        // Null bindings are dropped. labelArgs can therefore be shorter than the bindings array,
        // and later arguments shift position.
        if(uiBean.getBidings() != null)
        {
          for(Object obj : uiBean.getBidings())
          {
            if(obj != null)
            {
              jsonArgs.add(obj);
            }
          }
        }
        jsonEntry.put("labelArgs", jsonArgs); //$NON-NLS-1$

        // The throwable value is stored exactly as the bean returns it, with no formatting here.
        jsonEntry.put("throwable", uiBean.getThrowable()); //$NON-NLS-1$

        jsonEntry.put("children", jsonChildren); //$NON-NLS-1$
      }
      catch(JSONException jsonException)
      {
        logger.error(Messages.log_error, jsonException);
      }
    }

    return jsonEntry;
  }

}
