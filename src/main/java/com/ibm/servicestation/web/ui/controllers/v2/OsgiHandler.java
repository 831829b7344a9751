/*
 * Serves the OSGi debug page: it lists the framework's bundles a page at a time, returns the
 * details and registered services of one bundle, and starts, stops, updates or uninstalls a
 * bundle. authorizeCommand grants each of the six commands only to a user with UPDATE permission
 * on /debug/osgi. Listing and details read bundle data through OsgiBundleBean and return JSON
 * payloads. The four actions look the bundle up by numeric id in Activator.context and call the
 * OSGi Bundle method directly. Each method reports its outcome through the AjaxResponse it is
 * given and ends with setSuccess.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.utils.I18nUtils;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.beans.OsgiBundleBean;
import com.ibm.servicestation.web.ui.beans.OsgiServiceBean;
import com.ibm.servicestation.web.ui.controllers.V2Controller;

import java.lang.invoke.MethodHandles;
import java.security.AccessControlException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;

public class OsgiHandler extends AbstractHandler
{
  static final String COPYRIGHT = "Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

  private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

  public OsgiHandler(final V2Controller controller)
  {
    super(controller);
  }

  @Override
  public boolean authorizeCommand(String command)
  {
    boolean result = false;
    UserPermission userPermission = null;
    // Every known command maps to the same permission, UPDATE on /debug/osgi, so even reading the
    // list needs update rights. An unknown command leaves userPermission null and returns false
    // without any authorization call.
    switch (command)
    {
      case "getList":
        userPermission = new UserPermission("/debug/osgi", Action.UPDATE);
        break;
      case "getBundle":
        userPermission = new UserPermission("/debug/osgi", Action.UPDATE);
        break;
      case "ajaxStart":
        userPermission = new UserPermission("/debug/osgi", Action.UPDATE);
        break;
      case "ajaxStop":
        userPermission = new UserPermission("/debug/osgi", Action.UPDATE);
        break;
      case "ajaxUpdate":
        userPermission = new UserPermission("/debug/osgi", Action.UPDATE);
        break;
      case "ajaxUninstall":
        userPermission = new UserPermission("/debug/osgi", Action.UPDATE);
        break;
      default:
        result = false;
    }

    if (!result && userPermission != null)
    {
      try
      {
        // A denial shows up as an AccessControlException, which is turned into false here rather
        // than thrown on to the caller.
        UserContext.authorize(userPermission);
        result = true;
      }
      catch (AccessControlException ace)
      {
        result = false;
      }
    }

    return result;
  }

  /*
   * Returns one page of bundles, optionally sorted, as "entries" plus the
   * "total" number of bundles.
   */
  public void _getList(AjaxResponse ajaxResponse)
  {

    boolean success = true;
    // page is 1-based. A value that is not a decimal integer makes parseInt throw
    // NumberFormatException, which this method does not catch.
    int page = Integer.parseInt(getHttpParameter("page"), 10);
    int entriesPerPage = Integer.parseInt(getHttpParameter("entriesPerPage"), 10);
    final boolean sort = getHttpParameter("orderBy") != null;
    final String orderBy = sort ? getHttpParameter("orderBy") : null;
    // ascending is only set when orderBy is present, and that is the only case in which the
    // comparator unboxes it. Any value other than "true" (case-insensitive) means descending.
    final Boolean ascending = sort ? Boolean.valueOf(Boolean.parseBoolean(getHttpParameter("ascending")))
        : null;
    // The collator uses the user's locale, so text keys are ordered by that language's rules
    // rather than by raw character codes.
    final Collator collator = Collator.getInstance(UserContext.getLocale());
    // Both indices are inclusive. For example, page 2 with 10 entries per page gives firstIndex 10
    // and lastIndex 19.
    int firstIndex = entriesPerPage * (page - 1);
    int lastIndex = (firstIndex + entriesPerPage) - 1;

    JSONArray jsonEntries = new JSONArray();

    // inner class holding the sort keys together with the JSON entry
    class DataEntry
    {
      public String type;
      public String name;
      public String state;
      public String sname;
      private JSONObject json;

      public DataEntry(String type, String name, String state, String sname, JSONObject json)
      {
        this.type = type;
        this.name = name;
        this.state = state;
        this.sname = sname;
        this.json = json;
      }

      public JSONObject getJsonObject()
      {
        return json;
      }
    }

    // Entries are collected in bundle iteration order, which is also the result order when no
    // orderBy is given.
    List<DataEntry> list = new ArrayList<>();

    JSONObject jsonObject = new JSONObject();

    Iterator bundleIt = OsgiBundleBean.getBundles().iterator();
    while (bundleIt.hasNext())
    {
      OsgiBundleBean bundle = (OsgiBundleBean) bundleIt.next();

      // A fresh object is made for each bundle, because each DataEntry keeps a reference to its
      // own JSON.
      jsonObject = new JSONObject();
      try
      {
        jsonObject.put("libraryBundle", bundle.isLibraryBundle());
        jsonObject.put("fragmentBundle", bundle.isFragmentBundle());
        jsonObject.put("statusText",  I18nUtils.resolveI18nLabelByMessage(bundle.getStatusText()));
        jsonObject.put("displayName", bundle.getDisplayName());
        jsonObject.put("symbolicName", bundle.getSymbolicName());
        jsonObject.put("bundleId", bundle.getBundleId());
        jsonObject.put("active", bundle.isActive());

        // The type sort key is "0" for fragments, "1" for library bundles and "2" for all others,
        // so an ascending type sort lists fragments, then libraries, then the rest. A bundle that
        // is both a fragment and a library counts as a fragment.
        String type = (bundle.isFragmentBundle()) ? "0" : (bundle.isLibraryBundle() ? "1" : "2");
        // The state is stored as decimal text, so sorting by state compares these strings through
        // the collator, not numbers.
        list.add(new DataEntry(type, bundle.getName(), bundle.getState()+"", bundle.getSymbolicName(), jsonObject)) ;

      }
      catch (JSONException e)
      {
        // A bundle whose JSON cannot be built is left out of both the page and the total. The
        // whole response is marked failed, but the remaining bundles are still returned.
        success = false;
        ajaxResponse.error("Error retrieving bundles");
        continue;
      }

    }

    // This clamps lastIndex to the last existing index. Continuing the example, with 15 bundles
    // lastIndex drops from 19 to 14, so page 2 holds indices 10 to 14.
    if (lastIndex > (list.size() - 1)) {
      lastIndex = (list.size() - 1);
    }
    // A page before the first one or past the last one gives an empty page.
    if (firstIndex < 0 || firstIndex > lastIndex) {
      firstIndex = 0;
      lastIndex = -1;
    }

    // sort the list by the requested column
    if (orderBy != null)
    {
      // An unrecognised orderBy makes every comparison return 0. Because Collections.sort is
      // stable, the list then keeps its iteration order.
      Comparator<DataEntry> comparator = new Comparator<DataEntry>()
          {
            @Override
            public int compare(DataEntry a, DataEntry b)
            {
              int result = 0;
              if (orderBy.equals("type"))
              {
                result = collator.compare(a.type, b.type);
              }
              else if (orderBy.equals("name"))
              {
                result = collator.compare(a.name, b.name);
              }
              else if (orderBy.equals("state"))
              {
                result = collator.compare(a.state, b.state);
              }
              else if (orderBy.equals("symbName"))
              {
                result = collator.compare(a.sname, b.sname);
              }

              // Multiplying by -1 reverses the order for a descending sort.
              return result * (ascending ? 1 : -1);
            }
          };

      Collections.sort(list, comparator);
    }

    // The page is cut after sorting, so it reflects the sorted order. With no bundles, page 1
    // gives subList(0, 0), which is empty. A page past the end also gives subList(0, 0), which is
    // empty.
    List<DataEntry> subList = list.subList(firstIndex, lastIndex + 1);

    for (DataEntry entry : subList)
    {
      jsonEntries.add(entry.getJsonObject());
    }

    ajaxResponse.addPayload("entries", jsonEntries);
    // total counts all listed bundles, not just this page, so the page count can be derived from
    // it; for example, 15 bundles at 10 per page make 2 pages.
    ajaxResponse.addPayload("total", list.size());

    ajaxResponse.setSuccess(success);
  }


  /* Get a bundle
   *
   * Returns the information of the single bundle given by the entity id.
   */
  public void _getBundle(AjaxResponse ajaxResponse)
  {

    IWebContext ctx = getWebContext();
    boolean success = true;
    // The bundle id comes from the web context's entity id, not from an HTTP parameter.
    String bid = ctx.getEntityId();
    if (bid == null)
    {
      success = false;
      ajaxResponse.error("Missing bundle id!");
    }
    else
    {
      // A null result means no bundle has this id, and it is reported as not found with the id in
      // the message.
      OsgiBundleBean bundle = OsgiBundleBean.getBundleById(bid);
      if (bundle == null)
      {
        ajaxResponse.error("Bundle with id \"" + bid + "\" not found");
        success = false;
      }
      else
      {
        JSONObject jsonObject = new JSONObject();
        try
        {

          jsonObject.put("bundleId", bundle.getBundleId());
          jsonObject.put("name", bundle.getName());
          jsonObject.put("symbolicName", bundle.getSymbolicName());
          jsonObject.put("location", bundle.getLocation());
          jsonObject.put("statusText", I18nUtils.resolveI18nLabelByMessage(bundle.getStatusText()));
          jsonObject.put("description", bundle.getDescription());
          jsonObject.put("vendor", bundle.getVendor());
          jsonObject.put("version", bundle.getVersion());
          jsonObject.put("activator", bundle.getActivator());
          jsonObject.put("dataRoot", bundle.getDataRoot());
          jsonObject.put("stateLocation", bundle.getStateLocation());

          // Services go into their own array, attached as registeredServices. When the bundle has
          // no services, the array is empty.
          JSONArray services = new JSONArray();
          JSONObject service = null;
          // A NullPointerException while reading services is swallowed. Services added before it
          // stay, and the rest of the bundle details are still returned.
          try
          {
            if (bundle.getRegisteredServices() != null)
            {
              for (OsgiServiceBean serviceBean : bundle.getRegisteredServices())
              {
                service = new JSONObject();
                service.put("servicePid", serviceBean.getServicePid());
                service.put("serviceDescription", serviceBean.getServiceDescription());
                service.put("serviceVendor", serviceBean.getServiceVendor());
                services.add(service);
              }
            }
          }
          catch (NullPointerException npe)
          {
          }
          jsonObject.put("registeredServices", services);

          ajaxResponse.addPayload("theBundle", jsonObject);

        }
        catch (JSONException jsone)
        {
          // A JSON failure is only logged. The client gets success false and, if the failure came
          // before addPayload, no theBundle payload.
          success = false;
          logger.error("Bundle with id \"" + bid + "\" retrieving problem");
        }
      }
    }
    ajaxResponse.setSuccess(success);
  }

  /* Start bundle
   *
   * Starts the single bundle given by the entity id.
   */
  public void _ajaxStart(AjaxResponse ajaxResponse)
  {
    IWebContext ctx = getWebContext();
    boolean success = true;
    String bid = ctx.getEntityId();
    try
    {
      // A null id is reported as missing. A non-numeric id makes Long.parseLong throw
      // NumberFormatException, which the Throwable handler below reports as a failed start.
      if (bid != null)
      {
        // BundleContext.getBundle(long) returns null when no installed bundle has that id.
        Bundle bundle = Activator.context.getBundle(Long.parseLong(bid));
        if (bundle != null)
        {
          // Bundle.start can throw BundleException, IllegalStateException or SecurityException,
          // and all of them reach the catch below.
          bundle.start();
          ajaxResponse.info("Bundle '" + bid + "' started!");
        }
        else
        {
          ajaxResponse.error("Bundle not found");
          success = false;
        }
      }
      else
      {
        success = false;
        ajaxResponse.error("Missing bundle id");
      }
    }
    catch (Throwable t)
    {
      // Catching Throwable keeps every failure, errors included, inside the response. The details
      // go to the log and the client gets a generic message.
      success = false;
      logger.error(NLS.bind("Bundle not started: " + bid, t), t);
      ajaxResponse.error("bundle could not be started, see log");
    }
    ajaxResponse.setSuccess(success);
  }

  /* Stop bundle
   *
   * Stops the single bundle given by the entity id.
   */
  public void _ajaxStop(AjaxResponse ajaxResponse)
  {
    IWebContext ctx = getWebContext();
    boolean success = true;
    String bid = ctx.getEntityId();

    try
    {
      if (bid != null)
      {
        Bundle bundle = Activator.context.getBundle(Long.parseLong(bid));
        if (bundle != null)
        {
          // Failures from Bundle.stop take the same Throwable path as in _ajaxStart.
          bundle.stop();
          ajaxResponse.info("Bundle '" + bid + "' stopped!");
        }
        else
        {
          success = false;
          ajaxResponse.error("Bundle not found");
        }
      }
      else
      {
        success = false;
        ajaxResponse.error("Missing bundle id");
      }
    }
    catch (Throwable t)
    {
      success = false;
      logger.error(NLS.bind("Bundle not stopped: " + bid, t), t);
      ajaxResponse.error("bundle could not be stopped, see log");
    }
    ajaxResponse.setSuccess(success);
  }

  /* uninstall bundle
   *
   * Uninstalls the single bundle given by the entity id.
   */
  public void _ajaxUninstall(AjaxResponse ajaxResponse)
  {
    IWebContext ctx = getWebContext();
    boolean success = true;
    String bid = ctx.getEntityId();

    try
    {
      if (bid != null)
      {
        Bundle bundle = Activator.context.getBundle(Long.parseLong(bid));
        if (bundle != null)
        {
          bundle.uninstall();
          ajaxResponse.info("Bundle '" + bid + "' uninstalled!");
        }
        else
        {
          success = false;
          ajaxResponse.error("Bundle not found");
        }
      }
      else
      {
        success = false;
        ajaxResponse.error("Missing bundle id");
      }
    }
    catch (Throwable t)
    {
      logger.error(NLS.bind("Bundle not uninstalled: " + bid, t), t);
      success = false;
      ajaxResponse.error("bundle could not be uninstalled, see log");
    }
    ajaxResponse.setSuccess(success);
  }

  /* update bundle
   *
   * Updates the single bundle given by the entity id.
   */
  public void _ajaxUpdate(AjaxResponse ajaxResponse)
  {
    IWebContext ctx = getWebContext();
    boolean success = true;
    String bid = ctx.getEntityId();

    try
    {
      if (bid != null)
      {
        Bundle bundle = Activator.context.getBundle(Long.parseLong(bid));
        if (bundle != null)
        {
          // Bundle.update reloads the bundle's content from its update location. Its failures take
          // the same Throwable path as the other actions.
          bundle.update();
          // Unlike the other actions, the success text goes to the context's flash messages rather
          // than into the AjaxResponse, so this response carries no info message.
          ctx.flash().info("Bundle '" + bid + "' updated!");
        }
        else
        {
          success = false;
          ajaxResponse.error("Bundle not found");
        }
      }
      else
      {
        success = false;
        ajaxResponse.error("Missing bundle id");
      }
    }
    catch (Throwable t)
    {
      logger.error(NLS.bind("Bundle not updated: " + bid, t), t);
      success = false;
      ajaxResponse.error("bundle could not be updated, see log");
    }
    ajaxResponse.setSuccess(success);
  }
}
