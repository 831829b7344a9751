/*
 * Starts database maintenance jobs for the web UI: clearing inventory data, RUNSTATS and REORG.
 * Each command opens a ModelApiHelper and asks it to start the job for the logged-in user. It then
 * writes an audit entry, returns an info or error label, and closes the helper in finally.
 * Clearing inventory first removes SLiM device data through cleanSlim. authorizeCommand restricts
 * every command to POST and requires the /tools/dbtools EXECUTE permission.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.slim.ISlimAdmin;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.beans.ModelApiHelper;
import com.ibm.servicestation.web.ui.controllers.V2Controller;

import java.lang.invoke.MethodHandles;

import org.osgi.util.tracker.ServiceTracker;

public class DbtoolsHandler extends AbstractHandler {
	public static final String COPYRIGHT="IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";

  private static final Log logger=Log.getLog(MethodHandles.lookup().lookupClass());

  public DbtoolsHandler(final V2Controller controller) {
      super(controller);
  }

  @Override
  public boolean authorizeCommand(final String command) {
      boolean authorized=false;
      // Set before the login check, so the POST restriction applies even when authorization is
      // then refused.
      setHttpAuthorizedMethods("POST");
      if (isUserLoggedIn()) {
          try {
              // A refused permission surfaces as an exception, which skips the assignment below
              // and leaves authorized false.
              UserContext.authorize(new UserPermission("/tools/dbtools",Action.EXECUTE));
              authorized=true;
          } catch (Exception e) {
              logger.warn("Unauthorized (command: "+command+").",e);
          }
      }
      return authorized;
  }


  public void _ajaxRebuild(final AjaxResponse ajaxResponse)
  {
    boolean success = false;

    String user = getUserName();
    // Declared outside the try so finally can close it; if the constructor throws it stays null,
    // and close is skipped.
    ModelApiHelper api=null;

    logger.info("User requested to clear inventory data; starting job..."); //$NON-NLS-1$

    try {
      api = new ModelApiHelper();
      api.open();

      logger.debug("SLiM files will be deleted before starting the clear inventory data job."); //$NON-NLS-1$
      // Runs before clearInventoryData; cleanSlim catches its own errors, so a SLiM failure does
      // not stop the clear.
      cleanSlim();

      api.clearInventoryData(user);
      // Reached only when clearInventoryData returns without throwing; otherwise the audit entry
      // and info message are skipped and labelDbtoolsRebuildFailedToStart is reported.
      AuditLog.instance().log(0,"labelAuditDbRecreateInitiated",user); //$NON-NLS-1$
      ajaxResponse.info(getWebContext().bind("labelDbtoolsRebuildStarted")); //$NON-NLS-1$

      success = true;

    } catch (Exception e) {
      logger.error("Unexpected error",e); //$NON-NLS-1$
      ajaxResponse.error(getWebContext().bind("labelDbtoolsRebuildFailedToStart")); //$NON-NLS-1$
    } finally {
      // Close errors are swallowed so they cannot turn a started job into a reported failure.
      if (api!=null) try {
        api.close();
      } catch (final Exception e) {/* Ignore exception during close operation */}
    }

    // With success true the message ends "job started)."; with false, "job not started).".
    logger.info("...clear inventory data request handled (success: "+success+"; job "+(success?"":"not ")+"started)."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

    ajaxResponse.setSuccess(success);
  }

  /**
   * Follows the same open, start, audit and close sequence as _ajaxRebuild, without the SLiM
   * cleanup, and logs at debug rather than info.
   */
  public void _ajaxRunstats(final AjaxResponse ajaxResponse)
  {
    boolean success = false;

    String user = getUserName();
    ModelApiHelper api=null;

    logger.debug("User requested to perform RUNSTATS on the database; starting job..."); //$NON-NLS-1$

    try {
      api = new ModelApiHelper();
      api.open();

      api.runstatsDB(user);
      AuditLog.instance().log(0,"labelAuditDbRunstatsInitiated",user); //$NON-NLS-1$
      ajaxResponse.info(getWebContext().bind("labelDbToolsRunstatsStarted")); //$NON-NLS-1$
      success = true;

    } catch (Exception e) {
      logger.error("Unexpected error",e); //$NON-NLS-1$
      ajaxResponse.error(getWebContext().bind("labelDbToolsRunstatsFailedToStart")); //$NON-NLS-1$
    } finally {
      if (api!=null) try {
        api.close();
      } catch (final Exception e) {/* Ignore exception during close operation */}
    }

    logger.debug("...database RUNSTATS request handled (success: "+success+")."); //$NON-NLS-1$ //$NON-NLS-2$

    ajaxResponse.setSuccess(success);
  }

  /**
   * Follows the same sequence as _ajaxRunstats, but starts reorgDB and uses the REORG audit and
   * message labels.
   */
  public void _ajaxReorg(final AjaxResponse ajaxResponse)
  {
    boolean success = false;

    String user = getUserName();
    ModelApiHelper api=null;

    logger.debug("User requested to perform REORG on the database; starting job..."); //$NON-NLS-1$

    try {
      api = new ModelApiHelper();
      api.open();

      api.reorgDB(user);
      AuditLog.instance().log(0,"labelAuditDbReorgInitiated",user); //$NON-NLS-1$
      ajaxResponse.info(getWebContext().bind("labelDbtoolsReorgStarted")); //$NON-NLS-1$
      success = true;

    } catch (Exception e) {
      logger.error("Unexpected error",e); //$NON-NLS-1$
      ajaxResponse.error(getWebContext().bind("labelDbToolsReorgFailedToStart")); //$NON-NLS-1$
    } finally {
      if (api!=null) try {
        api.close();
      } catch (final Exception e) {/* Ignore exception during close operation */}
    }

    logger.debug("...database REORG request handled (success: "+success+")."); //$NON-NLS-1$ //$NON-NLS-2$

    ajaxResponse.setSuccess(success);
  }

  /**
   * Clean up the SLiM data before clearing the inventory.
   * No exceptions will be bubbled up.
   */
  public static void cleanSlim()
  {
    logger.debug("SLiM clean operation: started.");
    // Declared outside the try so finally can close the tracker whether or not the lookup
    // succeeded.
    ServiceTracker<ISlimAdmin,ISlimAdmin> st=null;

    try {
      // Tracks ISlimAdmin through the bundle context held by Activator; the tracker must be opened
      // before getService can return anything.
      st=new ServiceTracker<>(Activator.context,ISlimAdmin.class.getName(),null);
      st.open();

      // getService returns null when no ISlimAdmin is tracked; the NullPointerException that
      // follows is caught and logged like any other error.
      ISlimAdmin slimAdmin=st.getService();
      slimAdmin.cleanDevices(0);
    } catch (Exception e) {
      logger.error("SLiM clean operation: an error occurred.",e);
    } finally {
      if (st!=null) {
        try {
          st.close();
        } catch (Exception e) {
          // Ignore.
        }
      }
    }

    logger.debug("SLiM clean operation: finished.");
  }
}
