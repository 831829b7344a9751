/*
 * Serves three commands on one persistent full-collection job: reporting its state and last
 * archive, replacing its schedule from request parameters, and starting a collection at once.
 * authorizeCommand maps each command to a READ, UPDATE or EXECUTE permission on one schedule path
 * and limits the two changing commands to POST. Each underscore-prefixed method fills the
 * AjaxResponse and ends by setting success, which stays false on any failure path.
 * CollectionHelper instances are opened before use and closed in finally blocks, with close errors
 * ignored.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.jobs.Day;
import com.ibm.servicestation.jobs.RepeatedDateSchedule;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.CollectionHelper;
import com.ibm.servicestation.web.ui.beans.ContactBean;
import com.ibm.servicestation.web.ui.beans.JobBean;
import com.ibm.servicestation.web.ui.controllers.V2Controller;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;

import org.apache.wink.json4j.JSONException;
import org.eclipse.osgi.util.NLS;

public class TransmissionHandler extends AbstractHandler
{
  public final static String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";

  private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

  /**
   * Persistent job id looked up by both _getJobInfo and _putJobSchedule.
   */
  private static final String JOB_PID = "com.ibm.servicestation.FullCollectionJob";

  private static final String DOWNLOAD_LAST = "downloadLast";

  private static final String JOB_INFO = "jobInfo";

  /**
   * Prefix joined to the renamed archive file name to form the relative download path returned to
   * the client.
   */
  private static final String FILE_PATH = "transmission/downloadLast/";

  private static final String LAST_ARCHIVE_FILE = "lastArchiveFile";

  private static final String I18N_NOT_FOUND = "labelCollectionSchedNotFound";

  private static final String I18N_JOB_STARTED = "labelCollectionSchedFullCollectionStarted";

  private static final String I18N_JOB_NOT_STARTED = "labelCollectionSchedFullCollectionNotStarted";

  /**
   * Payload key for the flag that is true only when the default contact loads and has a company
   * set.
   */
  private static final String IS_TSA_REGISTERED = "isTsaRegistered";

  public TransmissionHandler(V2Controller controller) {
    super(controller);
  }
  @Override
  public boolean authorizeCommand(String command) {
    UserPermission permission = null;
    boolean authorized = false;

    if (isUserLoggedIn()) {
      try {
        switch (command) {
        case "getJobInfo":
          permission = new UserPermission("/transmission/schedule", Action.READ);
        break;

        case "putJobSchedule":
          permission = new UserPermission("/transmission/schedule", Action.UPDATE);
          // Commands that change state are accepted only over POST; getJobInfo sets no method
          // restriction here.
          setHttpAuthorizedMethods("POST");
        break;

        case "ajaxRunTransmission":
          permission = new UserPermission("/transmission/schedule", Action.EXECUTE);
          setHttpAuthorizedMethods("POST");

        break;
        }

        if (permission != null) {
          UserContext.authorize(permission);
          authorized = true;
        }
      }
      catch (Exception e) {
        logger.warn("Unauthorized (command: " + command + ").", e);
      }
    }
    return authorized;
  }

  /**
   * On success the payload holds the download path (null when there is no archive), the download
   * flag, the job as JSON and the registration flag; a missing job yields only an error message.
   */
  public void _getJobInfo(AjaxResponse ajaxResponse)
  {
    boolean success = false, lastCollectionFileExists = false, isTsaRegistered = false;
    CollectionHelper helper = new CollectionHelper();
    JobBean job = JobBean.getPersistentJob(JOB_PID);
    String filename;
    ContactBean contact = ContactBean.getDefaultContact();

    try
    {
      // An IOException while loading the contact counts as not registered instead of failing the
      // request.
      contact.load();

      if (contact.getCompany() != null) {
        isTsaRegistered = true;
      }

    }catch(IOException ioException){
      // No action is needed. Fall thru with isTsaRegistered set to false.
      isTsaRegistered = false;
    }

    if (job == null)
    {
      ajaxResponse.error(getWebContext().bind(I18N_NOT_FOUND));
    }
    else
    {
      try
      {
        helper.open();

        File lastCollectionFile = helper.getLastCollectionFile();
        lastCollectionFileExists = (lastCollectionFile != null);
        filename = null;
        if (lastCollectionFileExists)
        {
          // String.replace changes every occurrence, so a file named last_archive.tgz becomes
          // transmission/downloadLast/collection_archive.tgz.
          filename = lastCollectionFile.getName().replace("last", "collection");
          filename = FILE_PATH + filename;
        }

        ajaxResponse.addPayload(LAST_ARCHIVE_FILE, filename);
        ajaxResponse.addPayload(DOWNLOAD_LAST, lastCollectionFileExists);
        ajaxResponse.addPayload(JOB_INFO, job.toJSON());
        ajaxResponse.addPayload(IS_TSA_REGISTERED, isTsaRegistered);
        success = true;
      }
      catch (JSONException jsonException)
      {
        // A JSONException from job.toJSON is put on the response, while other exceptions are only
        // logged at debug level; both leave success false even though some payload keys may
        // already be set.
        ajaxResponse.setException(jsonException);
      }
      catch (Exception e) {
        logger.debug(e.toString());
      }
      finally
      {
        try
        {
          // Runs even when open or a later step threw.
          helper.close();
        }
        catch (Exception e)
        {
          // Not interested
        }
      }
    }
    ajaxResponse.setSuccess(success);
  }

  /**
   * Echoes the setup-wizard flags first, then sets either a new RepeatedDateSchedule or null on
   * the job and calls update; any exception, including a missing or malformed parameter, is put on
   * the response and leaves success false.
   */
  public void _putJobSchedule(AjaxResponse ajaxResponse)
  {
    boolean success = false;
    JobBean job = JobBean.getPersistentJob(JOB_PID);
    // The wizard flags are echoed even when the job is missing or the update fails; matching is
    // case-insensitive.
    String setupWizardEnabled = getHttpParameter("setupWizardEnabled");
    if (null != setupWizardEnabled && setupWizardEnabled.equalsIgnoreCase("true")) {
      ajaxResponse.addPayload("setupWizardEnabled", "true");
    }

    String setupWizardEnabledReboot = getHttpParameter("setupWizardEnabledReboot");
    if (null != setupWizardEnabledReboot && setupWizardEnabledReboot.equalsIgnoreCase("true")) {
      ajaxResponse.addPayload("setupWizardEnabledReboot", "true");
    }

    if (job == null)
    {
      ajaxResponse.error(getWebContext().bind(I18N_NOT_FOUND));
    }
    else
    {

      try
      {
        RepeatedDateSchedule schedule = null;
        String[] pWeekDays, pMonthDays;
        Day[] weekDays;
        List<Integer> monthDays;
        // Only the exact lowercase "true" builds a schedule; any other value, or no value, stores
        // null.
        if ("true".equals(getHttpParameter("enabled")))                    //$NON-NLS-1$   //$NON-NLS-2$
        {
          schedule = new RepeatedDateSchedule();
          // A missing parameter makes split throw; an empty value splits to one empty string,
          // which parseInt rejects, so an empty day list fails the whole request.
          pWeekDays = getHttpParameter("weekday").split(",");
          pMonthDays = getHttpParameter("monthday").split(",");

          weekDays = new Day[pWeekDays.length];
          monthDays = new ArrayList<Integer>();

          for (int i = 0; i < pWeekDays.length; i++) {
            // Weekday numbers are one-based: "1,3" selects Day.WEEK[0] and Day.WEEK[2]; a number
            // outside the array throws and is caught below.
            weekDays[i] = Day.WEEK[Integer.parseInt(pWeekDays[i], 10) - 1];
          }
          for (String pMonthDay : pMonthDays) {
            // Month days are stored as given, with no range check here.
            monthDays.add(Integer.parseInt(pMonthDay, 10));
          }

          // Hour and minute are parsed as base-10 integers with no range check here.
          schedule.setHour(Integer.parseInt(getHttpParameter("hour")));     //$NON-NLS-1$
          schedule.setMinute(Integer.parseInt(getHttpParameter("minute")));   //$NON-NLS-1$
          schedule.setDayOfWeek(weekDays);
          schedule.setDayOfMonth(monthDays);
        }

        job.setSchedule(schedule);
        job.update();

        success = true;

      } catch (Exception exception) {
        // unable to set schedule.
        ajaxResponse.setException(exception);
      }
    }
    ajaxResponse.setSuccess(success);
  }

  /**
   * Starts a full collection job recorded under the current user name and reports an info message;
   * any Throwable is logged and turned into an error message plus the exception on the response.
   */
  public void _ajaxRunTransmission(AjaxResponse ajaxResponse)
  {
    boolean success = false;
    String user = this.getUserName();
    CollectionHelper trans = new CollectionHelper();
    logger.debug("User requested to run a full transmission job."); //$NON-NLS-1$
    try
    {
      trans.open();
      trans.startFullCollectionJob(user);
      ajaxResponse.info(getWebContext().bind(I18N_JOB_STARTED));
      success = true;
    }
    catch (Throwable t)
    {
      logger.error(NLS.bind(Messages.unexpected_error, t));
      ajaxResponse.error(getWebContext().bind(I18N_JOB_NOT_STARTED));
      ajaxResponse.setException(t);
    }
    finally
    {
      try
      {
        // Closes the helper even when open or the job start threw.
        trans.close();
      }
      catch (Exception e)
      {
        // Not interested
      }
    }

    ajaxResponse.setSuccess(success);
  }
}
