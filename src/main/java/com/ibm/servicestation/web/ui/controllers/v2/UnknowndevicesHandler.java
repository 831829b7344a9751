/*
 * Gives read-only access to the inventory objects of one dataset: a paged list that can be sorted,
 * and the properties of a single object. authorizeCommand grants both commands the same READ
 * permission on one path. _getList fetches one page through a Paginator backed by ModelApiHelper,
 * turns each entry into JSON through InventoryObjectBean, and sorts the rows with a locale-aware
 * Collator when orderBy is given. _getInfo finds one object by the entity id from the web context
 * and returns its pid and name/value pairs. Failures set success false and are logged.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.InventoryObject;
import com.ibm.servicestation.model.ResultsProperties;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.InventoryObjectBean;
import com.ibm.servicestation.web.ui.beans.ModelApiHelper;
import com.ibm.servicestation.web.ui.beans.Paginator;
import com.ibm.servicestation.web.ui.beans.PropertyBean;
import com.ibm.servicestation.web.ui.controllers.V2Controller;

import java.lang.invoke.MethodHandles;
import java.security.AccessControlException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;

public class UnknowndevicesHandler extends AbstractHandler {
  public final static String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";
  private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
  private static final String OBJECT_ATTR = "object";

  /**
   * Dataset queried by the paginator's fetch.
   */
  private static final String DATASET_NAME = "unknown_ips"; //$NON-NLS-1$

  // static vars for dataset i18n messages
  private static final String I18N_NOT_ACQUIRED = "labelUnknownDevicesNotAcquired";  //$NON-NLS-1$

  public UnknowndevicesHandler(V2Controller controller) {
    super(controller);
  }

  @Override
  public boolean authorizeCommand(String command) {
    boolean result = false;
    UserPermission userPermission = null;
    switch (command) {
      case "getList":
        userPermission = new UserPermission("/tools/unknowndevices", Action.READ);
        break;
      case "getInfo":
        userPermission = new UserPermission("/tools/unknowndevices", Action.READ);
        break;
      default:
        result = false;
    }
    if (!result && userPermission != null) {
      try {
        UserContext.authorize(userPermission);
        result = true;
      } catch (AccessControlException ace) {
        result = false;
      }
    }
    return result;
  }

  /**
   * Builds {"pid": ..., "properties": [{"name", "value"}, ...]}; any Throwable is logged with the
   * id and sets success false, but no error message is added to the response.
   */
  public void _getInfo(AjaxResponse ajaxResponse) {
    IWebContext ctx = getWebContext();
    boolean success = true;
    String id = ctx.getEntityId();
    try {
      InventoryObjectBean bean = InventoryObjectBean.getObject(id);
      JSONObject object = new JSONObject();
      object.put("pid", bean.getPid());

      JSONArray properties = new JSONArray();
      JSONObject property = null;
      for (PropertyBean prop : bean.getProperties()) {
        property = new JSONObject();
        property.put("name", prop.getName());
        property.put("value", prop.getValue());
        properties.add(property);
      }
      object.put("properties", properties);
      ajaxResponse.addPayload(OBJECT_ATTR, object);
    } catch (Throwable t) {
      success = false;
      logger.error(ctx.bind(Messages.authentication_status_device_error, id), t);
    }
    ajaxResponse.setSuccess(success);
  }

  @SuppressWarnings("null")
  public void _getList(AjaxResponse ajaxResponse) {
    IWebContext ctx = getWebContext();
    boolean success = true;
    String dsn = DATASET_NAME;
    try {
      int page = Integer.parseInt(getHttpParameter("page"), 10);
      int entriesPerPage = Integer.parseInt(getHttpParameter("entriesPerPage"), 10);
      boolean sort = getHttpParameter("orderBy") != null;
      final String orderBy = sort ? getHttpParameter("orderBy") : null;
      // Read only when sorting; parseBoolean returns false for null or any value other than
      // "true", so a missing ascending sorts descending.
      final Boolean ascending = sort ? Boolean.parseBoolean(getHttpParameter("ascending")) : null;

      // Compares strings by the rules of the user's locale rather than by raw character codes.
      final Collator collator = Collator.getInstance(UserContext.getLocale());
      // For page 3 with 10 per page this gives 20 and 29.
      int firstIndex = entriesPerPage * (page - 1);
      int lastIndex = firstIndex + entriesPerPage - 1;

      JSONArray jsonEntries = new JSONArray();

      // Holds the four display fields so that rows can be compared before they are written as
      // JSON.
      class DataEntry {
            public String address;
            public String name;
            public String modified;
            public String pid;

            public DataEntry(String name, String address, String modified, String pid) {
              super();
              this.name = name;
              this.address = address;
              this.modified = modified;
              this.pid = pid;
            }
      }
      List<DataEntry> list = new ArrayList<DataEntry>();
      // Zero-based offset; the fetch call below adds 1, so page 3 with 10 per page passes start
      // "21" and count "10".
      int from = (page - 1) * entriesPerPage;
      List<InventoryObject> entries = null;

      Paginator<InventoryObject> paginator = new Paginator<InventoryObject>() {
        // Opens a fresh ModelApiHelper on each call and closes it in finally even when the query
        // throws; start and count become the position and fetch size.
        @Override
        protected List<InventoryObject> fetch(int start, int count) throws Exception {
          ResultsProperties props = new ResultsProperties();
          props.setPosition(start);
          props.setFetchSize(count);
          ModelApiHelper api = new ModelApiHelper();
          api.open();
          try {
            return api.getInventoryObjects(null, dsn, props);
          } finally {
            api.close();
          }
        }
      };

      paginator.fetch(String.valueOf(from + 1), String.valueOf(entriesPerPage));
      entries = paginator.getResults();

    if (entries != null) {
      // Sorting reorders only the rows of the fetched page, not the whole dataset.
      if (orderBy != null) {
          for (InventoryObject entry : entries) {
            InventoryObjectBean ioBean = new InventoryObjectBean(entry);
            list.add(new DataEntry(ioBean.getDisplayName(), ioBean.getAddress(), ioBean.getLastModifiedTS(), ioBean.getPid()));
          }
        Comparator<DataEntry> comparator = new Comparator<DataEntry>() {
          @Override
          public int compare(DataEntry a, DataEntry b) {
            int result = 0;
            // An unrecognised orderBy returns 0 for every pair, and since Collections.sort is
            // stable the fetch order is kept.
            if (orderBy.equals("name")) {
              result = collator.compare(a.name, b.name);
            } else if (orderBy.equals("address")) {
              result = collator.compare(a.address, b.address);
            } else if (orderBy.equals("modified")) {
              result = collator.compare(a.modified, b.modified);
            }
            // Flips the sign for descending: "alpha" against "beta" gives a negative value, which
            // becomes positive when ascending is false, so "beta" comes first.
            return result * ((ascending.booleanValue()) ? 1 : -1);
          }
        };
        Collections.sort(list, comparator);
        for (DataEntry entry : list) {
          JSONObject json = new JSONObject();
          json.put("displayName", entry.name);
          json.put("address", entry.address);
          json.put("lastModifiedTS", entry.modified);
          json.put("pid", entry.pid);
          jsonEntries.add(json);
        }
      } else {
        // Without orderBy the rows are written in fetch order.
        for (InventoryObject entry : entries) {
          JSONObject json = new JSONObject();
          InventoryObjectBean ioBean = new InventoryObjectBean(entry);
          json.put("displayName", ioBean.getDisplayName());
          json.put("address", ioBean.getAddress());
          json.put("lastModifiedTS", ioBean.getLastModifiedTS());
          json.put("pid", ioBean.getPid());
          jsonEntries.add(json);
        }
      }

    }

      if (lastIndex > list.size() - 1)
        lastIndex = list.size() - 1;
      ajaxResponse.addPayload("entries", jsonEntries);
      // Counts only the rows on this page, not the size of the dataset.
      ajaxResponse.addPayload("total", jsonEntries.size());
    } catch (Throwable t) {
      success = false;
      logger.error(Messages.authentication_status_devices_error, t);
      // Adds a localized error message bound with the throwable, unlike _getInfo, which only logs.
      ajaxResponse.error(ctx.bind(I18N_NOT_ACQUIRED, t));
    }
    ajaxResponse.setSuccess(success);
  }
}
