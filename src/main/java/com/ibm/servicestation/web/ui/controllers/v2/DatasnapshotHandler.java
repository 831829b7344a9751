/*
 * Handles three data-snapshot commands for the V2 controller: authorizeCommand maps each command
 * to a permission on the snapshot schedule resource, and three methods whose names match those
 * commands fill an AjaxResponse. Each of these methods creates its own CollectionHelper, opens it,
 * queries it or starts collection work through it, and closes it in a finally block. The job-info
 * method also reads the default contact and the persisted job to report registration, the last
 * archive file and its timestamp. Every method ends by setting the response's success flag, which
 * stays false unless all of its steps completed.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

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
import java.text.SimpleDateFormat;

import org.apache.wink.json4j.JSONException;
import org.eclipse.osgi.util.NLS;

public class DatasnapshotHandler extends AbstractHandler {
	public static final String COPYRIGHT="IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";

	private static final Log logger=Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * Persistent id used to look up the job bean; when that lookup returns null, _getJobInfo
	 * answers with the not-found message.
	 */
	private static final String JOB_PID="com.ibm.servicestation.FullCollectionJob";
	private static final String DOWNLOAD_LAST = "downloadLast";
	private static final String JOB_RUNNING = "jobRunning";
	private static final String JOB_INFO = "jobInfo";
	private static final String IS_TSA_REGISTERED = "isTsaRegistered";
	private static final String JOB_LAST_COMPLETION = "lastModified";
	/**
	 * Prefix of the download path sent to the client; the renamed archive file name is appended to
	 * it.
	 */
	private static final String FILE_PATH = "transmission/downloadLast/";
	private static final String LAST_ARCHIVE_FILE = "lastArchiveFile";

	private static final String I18N_NOT_FOUND="labelCollectionSchedNotFound";
	private static final String I18N_DATA_SNAPSHOT_JOB_STARTED="labelDataSnapshotStarted";
	private static final String I18N_JOB_NOT_STARTED="labelDataSnapshotNotStarted";

	public DatasnapshotHandler(final V2Controller controller) {super(controller);}

	@Override
	public boolean authorizeCommand(final String command) {
		boolean authorized=false;		// be pessimistic

		if (isUserLoggedIn()) {
			try {
				UserPermission permission=null;

				// Unknown commands leave permission null and are denied without calling authorize;
				// only the run command also limits the HTTP method to POST.
				switch (command) {
					case "getJobInfo":
						permission=new UserPermission("/datasnapshot/schedule",Action.READ);
						break;
					case "ajaxRunCollection":
						permission=new UserPermission("/datasnapshot/schedule",Action.EXECUTE);
						setHttpAuthorizedMethods("POST");
						break;
					case "ajaxIsCollectionJobRunning":
						permission=new UserPermission("/datasnapshot/schedule",Action.READ);
						break;
				}

				if (permission!=null) {
					// authorize reports denial by throwing, which the catch turns into a logged
					// false result.
					UserContext.authorize(permission);
					authorized=true;
				}
			} catch (final Exception e) {
				logger.warn("Unauthorized (command: "+command+").",e);
			}
		}

		return authorized;
	}

	public void _getJobInfo(final AjaxResponse ajaxResponse)
	{
		boolean success = false;
		boolean lastCollectionFileExists = false;
		boolean isTsaRegistered = false;

		CollectionHelper helper = new CollectionHelper();
		JobBean job = JobBean.getPersistentJob(JOB_PID);
		ContactBean contact=ContactBean.getDefaultContact();

		try {
			// throws general IO exception
			contact.load();
			if(null != contact.getCompany())
			{
				isTsaRegistered = true;
			}
		} catch (IOException ioException)
		{
			isTsaRegistered = false;
		}

		// Registration is checked before this test, but its result is only sent when the job
		// exists.
		if (job == null) {
			ajaxResponse.error(getWebContext().bind(I18N_NOT_FOUND));
		} else {
			try {
				helper.open();
				final File lastCollectionFile = helper.getLastCollectionFile();
				boolean isJobRunning = helper.isAnyJobsRunning();
				// A null file leaves filename and lastModified null, and they are still put into
				// the payload as nulls.
				lastCollectionFileExists = lastCollectionFile != null;
				String filename = null;
				String lastModified = null;
				if (lastCollectionFileExists) {
					//print form: MM/dd/yyyy HH:mm:ss
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
					lastModified = sdf.format(lastCollectionFile.lastModified());
					// For example, last_x.zip becomes transmission/downloadLast/collection_x.zip;
					// replace changes every occurrence of "last" in the name.
					filename = lastCollectionFile.getName().replace("last", "collection");
					filename = FILE_PATH + filename;
				}

				ajaxResponse.addPayload(LAST_ARCHIVE_FILE, filename);
				ajaxResponse.addPayload(DOWNLOAD_LAST, lastCollectionFileExists);
				ajaxResponse.addPayload(JOB_INFO, job.toJSON());
				ajaxResponse.addPayload(JOB_RUNNING, isJobRunning);
				ajaxResponse.addPayload(JOB_LAST_COMPLETION, lastModified);
				ajaxResponse.addPayload(IS_TSA_REGISTERED, isTsaRegistered);
				success = true;
			}catch (JSONException jsonException){
				ajaxResponse.setException(jsonException);
			} catch (final Exception e) {
				logger.debug(e.toString());
			}
			finally {
				try {
					// Errors from close are ignored so they cannot change the outcome already
					// recorded.
					helper.close();
				} catch (final Exception e) {
				}
			}
		}
		ajaxResponse.setSuccess(success);
	}

	public void _ajaxRunCollection(final AjaxResponse ajaxResponse)
	{
		boolean success = false;

		String user = getUserName();
		CollectionHelper trans = new CollectionHelper();

		logger.debug("User requested to run a full Data Snapshot job."); //$NON-NLS-1$

		try {
			trans.open();
			// The requesting user's name is handed to the job start.
			trans.startDataCollectionJob(user);
			ajaxResponse.info(getWebContext().bind(I18N_DATA_SNAPSHOT_JOB_STARTED));
			success = true;
		} catch (Throwable t) {
			logger.error(NLS.bind(Messages.unexpected_error, t));
			ajaxResponse.error(getWebContext().bind(I18N_JOB_NOT_STARTED));
			ajaxResponse.setException(t);
		}
		finally {
			try {
				trans.close();
			} catch (final Exception e) {
			}
		}

		ajaxResponse.setSuccess(success);
	}

	public void _ajaxIsCollectionJobRunning(final AjaxResponse ajaxResponse)
	{
		boolean success = false;

		CollectionHelper trans = new CollectionHelper();

		logger.debug("User requested to check if job is running"); //$NON-NLS-1$

		try {
			trans.open();
			boolean isCollectionJobRunning = trans.isAnyJobsRunning();
			// Uses the same payload key as _getJobInfo, so a client reads the running state the
			// same way from both responses.
			ajaxResponse.addPayload(JOB_RUNNING,isCollectionJobRunning);
			success = true;
		} catch (Throwable t) {
			logger.error(NLS.bind(Messages.unexpected_error, t));
			ajaxResponse.setException(t);
		}
		finally {
			try {
				trans.close();
			} catch (final Exception e) {
			}
		}

		// success is true only when open, the query and the payload step all completed.
		ajaxResponse.setSuccess(success);
	}
}
