/*
 * Shows and saves the text documents published as ITextDocument services, one tab per document,
 * for the debug properties page. _ajaxEdit calls init with defaults allowed, which builds the tab
 * list in rank order and picks the tab named by the entity id, or else the first tab. _ajaxUpdate
 * calls init without defaults to find only the document whose service id was posted, writes the
 * new text, marks a restart through IControl when that service asks for one, and audits the
 * change. init hands its results to these callers through the four instance fields.
 * authorizeCommand grants any command to a logged-in user with UPDATE on /debug/properties.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.audit.IAuditLogConstants;
import com.ibm.servicestation.control.IControl;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.text.ITextDocument;
import com.ibm.servicestation.text.TextDocumentException;
import com.ibm.servicestation.updatebase.IUpdateConstants;
import com.ibm.servicestation.utils.OsgiUtils;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.controllers.V2Controller;

import java.lang.invoke.MethodHandles;
import java.util.Arrays;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class PropertiesHandler extends AbstractHandler implements IUpdateConstants, IAuditLogConstants
{

  public static final String COPYRIGHT = "Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";


  private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

  private static final String I18N_NOT_ACQUIRED = "labelPropsNotAcquired";

  private static final String I18N_UPDATED = "labelPropsUpdated";

  private static final String I18N_NOT_UPDATED = "labelPropsNotUpdated";

  private static final String TABS_ATTR = "tabs";

  private static final String TAB_ID_ATTR = "selectedTabId";

  private static final String RESTART_REQUIRED_ATTR = "restartRequired";

  private static final String TEXT_ATTR = "text";

  private static final String LABEL = "label";

  private static final String ID = "id";

  private static final String IS_FIRST = "isFirst";

  private static final String IS_LAST = "isLast";

  /**
   * init sets this in edit mode to the JSON of the chosen tab. init assigns these selection fields
   * only on a match and does not clear them first.
   */
  private JSONObject selectedTab;

  /**
   * init sets this in update mode, together with selectedLabel and restartRequired, from the
   * matching service.
   */
  private ITextDocument selectedDoc = null;

  private String selectedLabel = null;

  /**
   * This is taken from the service property text.requiresRestart, and only Boolean.TRUE counts, so
   * a missing or string value means no restart.
   */
  private boolean restartRequired = false;

  public PropertiesHandler(final V2Controller controller)
  {
    super(controller);
  }

  /*
   * Returns the tabs of all text documents and the text and restart flag
   * of the document given by the entity id (or of the first one).
   */
  public void _ajaxEdit(final AjaxResponse ajaxResponse)
  {
    boolean success = true;

    ServiceTracker<ITextDocument, ITextDocument> st = new ServiceTracker<ITextDocument, ITextDocument>(
        Activator.context,
        ITextDocument.class.getName(), null);
    st.open();

    try
    {
      // true lets init fall back to the first tab when the entity id is null or matches no
      // document.
      init(ajaxResponse, st, getWebContext().getEntityId(), true);
      // This is still null only when no document service could be obtained.
      if (selectedTab == null)
      {
        logger.error(Messages.unexpected_error, new IllegalArgumentException("No document"));
        ajaxResponse.error(getWebContext().bind(I18N_NOT_ACQUIRED));
        success = false;
      }
      else
      {
        ajaxResponse.addPayload(TEXT_ATTR, selectedTab.get(TEXT_ATTR));
        ajaxResponse.addPayload(RESTART_REQUIRED_ATTR, selectedTab.get(RESTART_REQUIRED_ATTR));
      }
    }
    catch (final Throwable t)
    {
      // selectedTab may be null at this point; it is only bound into the log message.
      logger.error(NLS.bind(Messages.props_error, selectedTab), t);
      ajaxResponse.error(getWebContext().bind(I18N_NOT_ACQUIRED));
      success = false;
    }
    finally
    {
      st.close();
    }

    ajaxResponse.setSuccess(success);
  }

  /*
   * Stores the posted text in the document of the selected tab and marks
   * a restart as required if the document asks for it.
   */
  public void _ajaxUpdate(final AjaxResponse ajaxResponse) throws JSONException
  {
    boolean success = true;

    ServiceTracker<ITextDocument, ITextDocument> st = new ServiceTracker<ITextDocument, ITextDocument>(
        Activator.context,
        ITextDocument.class.getName(), null);
    st.open();

    IWebContext ctx = getWebContext();
    String text = getHttpParameter("text");
    // Only the posted tab id selects the document. There is no fallback, so an unknown id leads to
    // the not-updated error.
    String selectedId = getHttpParameter("selectedTabId");

    try
    {
      // false makes init only look up the document, without adding tabs or a selectedTabId to the
      // response.
      init(ajaxResponse, st, selectedId, false);

      if (selectedDoc == null || text == null)
      {
        if (selectedDoc == null)
        {
          logger.error(Messages.unexpected_error, new IllegalArgumentException("No document"));
        }
        else
        {
          logger.error(Messages.unexpected_error, new IllegalArgumentException("No text"));
        }
        success = false;
        ajaxResponse.error(ctx.bind(I18N_NOT_UPDATED));
      }
      else
      {
        if (selectedDoc != null)
        {
          // The text is written before the restart mark and the audit entry, so if setText throws,
          // neither of them happens.
          selectedDoc.setText(text);
        }
        if (restartRequired)
        {
          // IControl is tracked only for this call, and the finally block closes the tracker even
          // if markRestartRequired throws. If no IControl is tracked, getService returns null and
          // the request is reported as not updated, even though setText has already run.
          ServiceTracker<IControl, IControl> tracker = new ServiceTracker<IControl, IControl>(
              Activator.context, IControl.class.getName(), null);
          tracker.open();
          try
          {
            IControl control = tracker.getService();
            control.markRestartRequired();
          }
          finally
          {
            tracker.close();
          }
        }
        // The audit entry records the tab's label and the user who saved it.
        AuditLog.instance().log(0, "labelAuditPropsUpdated",
            new Object[]
              { selectedLabel, getUserName() });
        ajaxResponse.info(ctx.bind(I18N_UPDATED));
      }
    }
    catch (final Throwable t)
    {
      logger.error(NLS.bind(Messages.props_error, selectedTab), t);
      ajaxResponse.error(ctx.bind(I18N_NOT_UPDATED));
      success = false;
    }
    finally
    {
      st.close();
    }
    ajaxResponse.setSuccess(success);
  }

  /**
   * Walks the ITextDocument services in the order set by OsgiUtils.OrderByRank. With allowDefault
   * true, it builds a JSON tab for each obtainable document, holding isFirst, isLast, the service
   * id, the text, the label and the restart flag. It selects the tab whose id equals selId, or
   * else the first tab, and adds tabs and selectedTabId to the response. With allowDefault false,
   * it only records the document, label and restart flag of the service whose id equals selId, and
   * stops at that match.
   */
  private void init(final AjaxResponse ajaxResponse,
      final ServiceTracker<ITextDocument, ITextDocument> st, final String selId, final boolean allowDefault)
      throws JSONException, TextDocumentException
  {
    JSONObject defaultTab = null;
    final JSONArray tabs = new JSONArray();
    final ServiceReference<ITextDocument>[] refs = st.getServiceReferences();
    if (refs != null && refs.length != 0)
    {
      // The sort fixes both the tab order and which tab becomes the default.
      Arrays.sort(refs, OsgiUtils.OrderByRank);
      ITextDocument doc = null;
      JSONObject json = null;
      String id = null;
      int i = 0;
      final int last = refs.length - 1;
      for (final ServiceReference<ITextDocument> ref : refs)
      {
        doc = st.getService(ref);
        // The service id is turned into text so it can be compared with the id string from the
        // request.
        id = ref.getProperty(org.osgi.framework.Constants.SERVICE_ID) + "";
        // A service that can no longer be obtained is skipped and gets no tab.
        if (doc != null)
        {
          if (allowDefault)
          {
            json = new JSONObject();
            // For example, with three obtainable documents i runs 0, 1, 2 against last = 2, so
            // only the first tab has isFirst and only the third has isLast.
            json.put(IS_FIRST, i == 0);
            json.put(IS_LAST, i == last);
            json.put(ID, id);
            json.put(TEXT_ATTR, doc.getText());
            json.put(LABEL, (String) ref.getProperty("text.label"));
            json.put(RESTART_REQUIRED_ATTR,
                Boolean.TRUE.equals(ref.getProperty("text.requiresRestart")));
            tabs.add(json);
            i++;
            // The first tab added becomes the fallback selection.
            if (defaultTab == null)
            {
              defaultTab = json;
            }
            if (id.equals(selId))
            {
              selectedTab = json;
            }
          }
          else
          {
            if (id.equals(selId))
            {
              selectedDoc = doc;
              selectedLabel = (String) ref.getProperty("text.label");
              restartRequired =
                  Boolean.TRUE.equals(ref.getProperty("text.requiresRestart"));
              // OSGi service ids are unique, so the search can end at the first match.
              break;
            }
          }
        }
      }
    }
    if (allowDefault)
    {
      ajaxResponse.addPayload(TABS_ATTR, tabs);
      if (selectedTab == null && allowDefault)
      {
        selectedTab = defaultTab;
      }
      if (selectedTab != null)
      {
        // With no documents, tabs is an empty array and no selectedTabId is added.
        ajaxResponse.addPayload(TAB_ID_ATTR, selectedTab.get(ID));
      }
    }
  }

  @Override
  public boolean authorizeCommand(String command)
  {
    boolean authorized = false;

    // A user who is not logged in is refused without a permission check.
    if (isUserLoggedIn())
    {
      try
      {
        UserPermission permission = null;

        // Every command needs the same UPDATE permission on /debug/properties; the command name
        // appears only in the warning.
        permission = new UserPermission("/debug/properties", Action.UPDATE);
        if (permission != null)
        {
          UserContext.authorize(permission);
          authorized = true;
        }

      }
      catch (final Exception e)
      {
        // A refused permission, like any other exception here, is logged as a warning and leaves
        // the result false.
        logger.warn("Unauthorized (command: " + command + ").", e);
      }
    }

    return authorized;
  }
}
