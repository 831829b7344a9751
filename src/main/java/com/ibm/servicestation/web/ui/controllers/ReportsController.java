/*
 * Serves the inventory reports pages: a summary view built from a background job's results, a
 * paged object list for one type, and a detail fragment for one object. Each action first checks a
 * permission on "/reports/inventory", READ for viewing and EXECUTE for running the job, then puts
 * its results into request attributes for the view. Failures are logged; most actions also pass a
 * label key to handle, while _info only logs. The summary comes from the shared
 * InventorySummaryJob, and per-type metadata comes from a static loader used by every request.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.InventoryObject;
import com.ibm.servicestation.model.ResultsProperties;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.utils.Duration;
import com.ibm.servicestation.utils.ObjectLoader;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.Render;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.DiscoveryHelper;
import com.ibm.servicestation.web.ui.beans.InventoryObjectBean;
import com.ibm.servicestation.web.ui.beans.ModelApiHelper;
import com.ibm.servicestation.web.ui.beans.Paginator;
import com.ibm.servicestation.web.ui.beans.WrapperIterable;
import com.ibm.servicestation.web.ui.jobs.InventorySummaryJob;
import com.ibm.servicestation.web.ui.reports.InventoryObjectsModel;

import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

/**
 * Controls the reports page.
 */
public class ReportsController extends AbstractController {

  @SuppressWarnings("unused")
  private static final String COPYRIGHT =
    "Example Vendor Confidential\nService Station Version 1 Release 1\n(C) Copyright Example Vendor 2011";

  private static Log logger = Log.getLog(ReportsController.class);

  private static final String TYPE_ATTR = "type";

  private static final String OBJECTS_ATTR = "objects";

  private static final String OBJECT_ATTR = "object";
  
  private static final String STATE_ATTR = "state";

  private static final String SUMMARY_ATTR = "inventorySummary";

  private static final String INVENTORY_PAGE = "inventory";

  private static final String I18N_GENERATION_IN_PROGRESS =
    "labelReportGenerationInProgress";

  private static final String I18N_NOT_ACQUIRED =
    "labelReportNotAcquired";

  private static final String I18N_NOT_STARTED =
    "labelReportNotStarted";

  private static final String I18N_OBJS_NOT_ACQUIRED =
    "labelReportTypeObjectsNotAcquired";

  private static final String I18N_CNTS_NOT_ACQUIRED =
    "labelReportCountsNotAcquired";

  private static final String I18N_DISCO_ACTIVE =
    "labelReportDiscoveryActive";

  /**
   * Static, so every request shares one loader; _type obtains the model through getObject, which
   * relies on load below.
   */
  private static ObjectLoader<InventoryObjectsModel> loader =
    new ObjectLoader<InventoryObjectsModel>
      (new Duration(0, 0, 0, 30)) {

    @Override
    protected InventoryObjectsModel load() throws Exception {
      return InventoryObjectsModel.load();
    }
  };

  /**
   * Redirects to the index action.
   *
   * @param ctx
   *          of the web request
   */
  public void _group(IWebContext ctx) {
    // Sends the group URL on through a redirect, so the browser ends at the index action.
    ctx.redirect().action("index");
  }

  /**
   * Index action for this controller. Renders the inventory page.
   *
   * @param ctx
   *          of the web request
   */
  public void _index(IWebContext ctx) {
    // The render target is set to the inventory page before _inventory fills in the attributes,
    // because _inventory never chooses a page itself.
    ctx.render().action(INVENTORY_PAGE);
    _inventory(ctx);
  }

  /**
   * Gets the middle frame information for a given inventory object.
   *
   * @param ctx
   *          of the web request
   */
  public void _info(IWebContext ctx) {
    String id = ctx.getEntityId();
    try {
      UserContext.authorize
        (new UserPermission("/reports/inventory", Action.READ));
      // If authorization or the lookup fails, OBJECT_ATTR stays unset and only a log entry records
      // the error.
      ctx.setAttribute
        (OBJECT_ATTR, InventoryObjectBean.getObject(id));
    } catch (Throwable t) {
      logger.error
        (NLS.bind(Messages.inventory_object_error, id), t);
    }
    // Reached on success and on failure; the response is rendered without the surrounding layout
    // because it fills a frame.
    ctx.render().layout(Render.NO_LAYOUT);
  }

  /**
   * Displays an inventory summary.
   *
   * @param ctx
   *          of the web request
   */
  @SuppressWarnings("unchecked")
  public void _inventory(IWebContext ctx) {
    try {
      UserContext.authorize
        (new UserPermission("/reports/inventory", Action.READ));

      InventorySummaryJob job = InventorySummaryJob.getJob();
      assert(job != null);
      // The attribute is set even when summary is null, but addDisclaimers needs a model, so it is
      // skipped in that case.
      InventoryObjectsModel summary = job.getSummary();
      ctx.setAttribute(SUMMARY_ATTR, summary);
      if (summary != null) {
        addDisclaimers(ctx, summary);
      }
      // While the job is RUNNING, the in-progress message is stored in STATE_ATTR for the page and
      // also flashed; for any other job state neither is set.
      if (job.getState() == Job.RUNNING) {
        String msg = ctx.bind(I18N_GENERATION_IN_PROGRESS);
        ctx.setAttribute(STATE_ATTR, msg);
        ctx.flash().info(msg);
      }
    } catch (Throwable t) {
      logger.error(Messages.unexpected_error, t);
      handle(ctx, I18N_NOT_ACQUIRED, t);
    }
  }

  /**
   * Forces the inventory job to run immediately.
   *
   * @param ctx the web context
   */
  public void _run(IWebContext ctx) {
    try {
      UserContext.authorize
        (new UserPermission("/reports/inventory", Action.EXECUTE));
      InventorySummaryJob job = InventorySummaryJob.getJob();
      assert(job != null);
      // The requesting user's name is passed to the job along with the run request.
      job.runNow(getUserName(ctx));
    } catch (Throwable t) {
      logger.error(Messages.unexpected_error, t);
      handle(ctx, I18N_NOT_STARTED, t);
    }
    // Redirects back whether or not the job started; on failure, handle has already recorded the
    // error message.
    ctx.redirect().back();
  }

  /**
   * Renders the middle frame for a given inventory type.
   *
   * @param ctx web context
   */
  public void _type(IWebContext ctx) {
    // spos and pgsz are handed to paginator.fetch unparsed; turning them into the start and count
    // that reach fetch(int, int) is left to the Paginator.
    String start =
      ctx.getParameter("spos");
    String pgsz =
      ctx.getParameter("pgsz");
    // Declared final because the anonymous Paginator reads it inside fetch.
    final String dsn = ctx.getEntityId();
    try {
      UserContext.authorize
        (new UserPermission("/reports/inventory", Action.READ));
      Paginator<InventoryObject> paginator =
        new Paginator<InventoryObject>() {

        // Each page fetch opens its own ModelApiHelper and closes it in finally, so it is released
        // even when the query throws. null is passed as the first query argument, and dsn selects
        // the type.
        @Override
        protected List<InventoryObject> fetch(int start, int count)
          throws Exception {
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
      paginator.fetch(start, pgsz);
      ctx.setAttribute("paginator", paginator);
      // Type metadata comes from the shared loader, not a fresh load; getTypeByName looks up the
      // same dsn that the page query used.
      InventoryObjectsModel model = loader.getObject();
      ctx.setAttribute
        (TYPE_ATTR, model.getTypeByName(dsn));
      // The current page's results are passed through WrapperIterable together with an
      // InventoryObjectBean, so the view iterates them through that bean.
      ctx.setAttribute
        (OBJECTS_ATTR,
         WrapperIterable.create(new InventoryObjectBean(),
                                paginator.getResults()));
    } catch (Throwable t) {
      logger.error
        (NLS.bind(Messages.inventory_objects_error, dsn), t);
      handle(ctx, I18N_OBJS_NOT_ACQUIRED, t);
    }
  }

  /**
   * Adds appropriate disclaimers to web rendering, based on the inventory
   * summary.
   *
   * @param ctx
   *          web context
   * @param summary
   *          inventory summary
   */
  private void addDisclaimers
    (IWebContext ctx, InventoryObjectsModel summary) {
    // The two checks are independent, so a page can carry both warnings.
    if (summary.isResultsSuspect()) {
      ctx.flash().warning(ctx.bind(I18N_CNTS_NOT_ACQUIRED));
    }
    // The helper is closed in finally even if isAnyJobsRunning throws; that exception still
    // propagates to the catch in _inventory.
    DiscoveryHelper disco = new DiscoveryHelper();
    disco.open();
    try {
      if (disco.isAnyJobsRunning()) {
        ctx.flash().warning(ctx.bind(I18N_DISCO_ACTIVE));
      }
    } finally {
      disco.close();
    }
  }
}
