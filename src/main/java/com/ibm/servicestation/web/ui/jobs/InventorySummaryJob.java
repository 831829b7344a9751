/*
 * Rebuilds an inventory summary in the background as an Eclipse job that is run as an OSGi
 * component. activate names the job and schedules its first run. Each run asks the model API for
 * its status and checks for running collection jobs. It then either reloads the summary with fresh
 * per-type counts, sets every count to zero after a clear-inventory job has finished, drops the
 * summary when the status is bad, or waits the shorter busy delay. Unless cancelled, each run
 * reschedules itself, so the job repeats until deactivate cancels it and joins it.
 */
package com.ibm.servicestation.web.ui.jobs;

import com.ibm.servicestation.collection.ICollectionAdmin;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.utils.Duration;
import com.ibm.servicestation.utils.Profile;
import com.ibm.servicestation.utils.Progress;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.reports.InventoryObjectsModel;
import com.ibm.servicestation.web.ui.reports.InventoryType;

import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.osgi.service.component.ComponentContext;

public class InventorySummaryJob extends Job {
	
	private static final int TASK_SIZE = 100;
	
	private static final String INVENTORY_JOB_NAME = "Clear Inventory Data";
	
    static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";
	
	/**
	 * Static, so it is shared by every instance. Set to true by isClearInventoryRunning when a
	 * running job's name contains the clear-inventory name.
	 */
	private static boolean isclearInventoryJobRunning = false;
	
	/**
	 * Set by isClearInventoryRunning once a clear job seen earlier is no longer listed. run reads
	 * it to choose the zero-count branch, then resets it to false.
	 */
	private static boolean isclearInventoryJobRunningAndCompleted = false;

	/**
	 * Compares only severity and code, not messages. A null on either side counts as different, so
	 * the first run, which has no earlier result, always logs its outcome.
	 */
	private static boolean equals(IStatus s1, IStatus s2) {
		if (s1 == null || s2 == null || s1.getSeverity() != s2.getSeverity() || s1.getCode() != s2.getCode())
			return false;
		return true;
	}

	private static InventorySummaryJob instance;

	/**
	 * Returns the instance set in activate, or null before activation and after deactivate.
	 */
	public static synchronized InventorySummaryJob getJob() {
		return instance;
	}

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * True between activate and deactivate. setApi schedules a run only while this is set.
	 */
	private boolean alive;
	private Duration busyDelay = new Duration(0, 0, 10, 0);

	private IModelApi api_;

	private Duration initialDelay = new Duration(0, 0, 0, 30);

	private Duration rescheduleDelay = new Duration(0, 0, 30, 0);

	private InventoryObjectsModel summary;

	public InventorySummaryJob() {
		super(InventorySummaryJob.class.getSimpleName());
		setPriority(Job.BUILD);
		setUser(false);
	}

	@SuppressWarnings("unused")
	protected void activate(ComponentContext ctx) {
		alive = true;
		Dictionary<String, Object> props = ctx.getProperties();
		String name;
		// The name comes from the job.name property, then from service.description, and finally
		// from the simple class name.
		if ((name = (String) props.get("job.name")) == null) { //$NON-NLS-1$
			if ((name = (String) props.get("service.description")) == null) { //$NON-NLS-1$
				name = getClass().getSimpleName();
			}
		}
		setName(name);
		instance = this;
		schedule(initialDelay.getTime());
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_activate, this, props));
		}
	}

	@Override
	public boolean belongsTo(Object family) {
		// Matches only this instance, so the job manager's cancel and join in deactivate reach
		// this job alone.
		return family == this;
	}

	protected final void checkAlive() {
		if (!alive)
			throw new IllegalStateException(NLS.bind(Messages.no_service, getName()));
	}

	@SuppressWarnings("unused")
	protected void deactivate(ComponentContext ctx) {
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_deactivate, this));
		}
		alive = false;
		instance = null;
		// Cancelling stops any pending reschedule. join then waits for a run already in progress
		// to finish. Any failure while waiting is ignored so deactivation still completes.
		IJobManager jm = Job.getJobManager();
		jm.cancel(this);
		try {
			jm.join(this, null);
		} catch(Exception ignore) {}
	}

	protected IModelApi getApi() {
		return api_;
	}

	public InventoryObjectsModel getSummary() {
		return summary;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		IProgressMonitor progress = Progress.monitorFor(monitor);
		if (logger.isTraceEnabled()) {
			logger.trace("Summary job started: " + this);
		}

		boolean isCollectionRunning = false;

		Profile profile = new Profile();
		IStatus status = Status.OK_STATUS;
		Duration delay = rescheduleDelay;
		try {
			profile.open();
			// The 300 work units are split into three 100-unit sub-monitors: API status, dataset
			// names and counts.
			progress.beginTask(Messages.summary_task_name, 3 * TASK_SIZE);
			Progress.checkCanceled(progress);
			
			// Reads the field once, so the whole run uses the same API even if setApi or unsetApi
			// replaces it meanwhile.
			IModelApi api_ = this.api_;
			
			if (api_ == null) {
				status = new Status(IStatus.ERROR, "com.ibm.servicestation.web.ui", Messages.no_model_api_found);
			} else {
				status = api_.getStatus(Progress.subMonitorFor(progress, TASK_SIZE));
			}

			isCollectionRunning = isCollectionRunning();
			
			// A null API gives an ERROR status, so the API is non-null whenever this branch runs.
			if (status.isOK() && !isCollectionRunning && !isclearInventoryJobRunningAndCompleted) {
				InventoryObjectsModel temp = InventoryObjectsModel.load();
				Progress.checkCanceled(progress);
				List<String> pubNames = api_.getInventoryDatasetNames(Progress.subMonitorFor(progress, TASK_SIZE));
				// results is read by position, so element i must hold the count, or the Throwable,
				// for pubNames element i.
				List<Object> results = api_.getInventoryCounts(Progress.subMonitorFor(progress, TASK_SIZE),
						pubNames);
				Map<String, InventoryType> typeMap = new HashMap<String, InventoryType>();
				for (InventoryType type : temp.getTypes()) {
					typeMap.put(type.getName(), type);
				}
				int i = 0;
				for (String name : pubNames) {
					// Names with no matching type in the loaded model are skipped, but i still
					// advances so the positions stay in step.
					Object result = results.get(i++);
					InventoryType type = typeMap.get(name);
					if (type == null)
						continue;
					if (result instanceof Integer)
						type.setCount((Integer) result);
					else if (result instanceof Throwable)
						type.setReason((Throwable) result);
					else
						if (logger.isDebugEnabled())
							logger.debug(NLS.bind("Unknown result from: {0} result: {1}", name, result));
				}
				temp.setCollectedTime(System.currentTimeMillis());
				// The summary field is replaced only after the new model is fully built, so
				// readers never see a half-filled model.
				temp.prune();
				summary = temp;
			} 
			else if(isclearInventoryJobRunningAndCompleted) {		
				// Inventory was cleared, so every known type is reset to a zero count
				logger.debug("Clear Inventory job is completed , now set the Inventory count to zero....");
				InventoryObjectsModel temp = InventoryObjectsModel.load();
				
				List<String> pubNames = api_.getInventoryDatasetNames(Progress.subMonitorFor(progress, TASK_SIZE));
				Progress.checkCanceled(progress);
				Map<String, InventoryType> typeMap = new HashMap<String, InventoryType>();
				for (InventoryType type : temp.getTypes()) {
					typeMap.put(type.getName(), type);
				}
				for (String name : pubNames) {
					// The literal 0 boxes to an Integer, so each name that matches a type gets a
					// count of zero.
					final Object result = 0;
					InventoryType type = typeMap.get(name);
					if (type == null)
						continue;
					if (result instanceof Integer)
						type.setCount((Integer) result);
					else if (result instanceof Throwable)
						type.setReason((Throwable) result);
					else
						if (logger.isDebugEnabled())
							logger.debug(NLS.bind("Unknown result from: {0} result: {1}", name, result));
				}
				temp.setCollectedTime(System.currentTimeMillis());
				summary = temp;
				// Cleared here so the next run goes back to normal counting.
				isclearInventoryJobRunningAndCompleted = false;
			}
			else {
				if (!status.isOK()) {
					if (logger.isTraceEnabled())
						logger.trace("Discovery status failed, summary deleted");
					summary = null;
				} else {
					logger.debug("Summary job delayed - collection in progress");
					
					// The collection is still running, so the next run uses busyDelay in place of
					// rescheduleDelay.
					delay = busyDelay;
				}
			}
		} catch (OperationCanceledException e) {
			status = Status.CANCEL_STATUS;
		} catch (Exception e) {
			
			InventorySummaryJob.logger.error(NLS.bind(Messages.summary_unexpected_error, e), e);
			status = new Status(IStatus.ERROR, "com.ibm.servicestation.web.ui", NLS.bind(Messages.summary_unexpected_error, e),
					e);
		} finally {
			profile.close();
			// Rescheduling in finally keeps the cycle going after errors. A cancelled run is not
			// rescheduled.
			if (!progress.isCanceled())
				schedule(delay.getTime());
			progress.done();
		}
		// getResult still holds the previous run's result here, so a run is logged when tracing is
		// on or when the outcome changes. OK outcomes log at info level and others at error level.
		if (logger.isTraceEnabled() || !equals(getResult(), status)) {
			String s = "Summary job complete: " + status + " it took: " + profile; //$NON-NLS-1$ //$NON-NLS-2$
			if (status.isOK()) {
				logger.info(s);
			} else {
				logger.error(s);
			}
		}
		return status;
	}

	public Job runNow(String initiator) {
		if (logger.isDebugEnabled()) {
			logger.debug("Run intitated by: " + initiator);
		}
		int state = getState();
		// A running job is left alone, because its finally block reschedules it anyway. Otherwise
		// cancel drops any pending delayed schedule, so the new run starts at once.
		if (state != Job.RUNNING) {
			cancel();
			schedule(0L);
		}
		return this;
	}

	protected void setApi(IModelApi api) {
		if (logger.isDebugEnabled()) {
			logger.debug("Set model api: " + api);
		}
		api_ = api;
		// Before activation the job is only given the API. activate does the first scheduling.
		if (alive) {
			cancel();
			schedule(initialDelay.getTime());
		}
		// The old summary came from the previous API, so it is discarded until a run rebuilds it.
		summary = null;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("InventorySummaryJob [initialDelay="); //$NON-NLS-1$
		builder.append(initialDelay);
		builder.append(", rescheduleDelay="); //$NON-NLS-1$
		builder.append(rescheduleDelay);
		builder.append("]"); //$NON-NLS-1$
		return builder.toString();
	}

	protected void unsetApi(IModelApi api) {
		if (logger.isDebugEnabled()) {
			logger.debug("Unset model api: " + api);
		}
		api_ = null;
		cancel();
		summary = null;
	}

	private boolean isCollectionRunning() {
		// A tracker is opened for each call and closed in finally, so no service reference is held
		// between runs.
		org.osgi.util.tracker.ServiceTracker<ICollectionAdmin, ICollectionAdmin> st = new org.osgi.util.tracker.ServiceTracker<ICollectionAdmin, ICollectionAdmin>(
				Activator.context, ICollectionAdmin.class.getName(), null);
		st.open();
		try {
		ICollectionAdmin ct = st.getService();
			
		if (ct == null) {
			logger.debug("ICollectionAdmin is null service: " + st.getService());
			// Thrown inside run's try block, this is caught by its generic handler and becomes an
			// ERROR status for that run.
			throw new NullPointerException(Messages.no_service);
		}
		
		org.eclipse.core.runtime.jobs.Job[] jobs = ct.getCollectionJobs();

		// A null or empty job array means no collection is running.
		return jobs != null && jobs.length > 0;
		} finally {
			st.close();
		}
		
	}

	public boolean isClearInventoryRunning() {		

		Job[] jobs = api_.getTaddmRunningJobs();
		if(jobs.length != 0) {			
			logger.debug("Number of Taddm jobs running : " + jobs.length);
			logger.debug("List of Taddm jobs running :  " + Arrays.toString(jobs));

			for (final Job job : jobs) {
				// Detection matches any job name that contains the clear-inventory name.
				if(job.getName().contains(INVENTORY_JOB_NAME)) {
					isclearInventoryJobRunning = true;
					break;
				}				
			}

		}	

		// A clear job seen earlier that is no longer listed has completed
		if(isclearInventoryJobRunning) {
			if(jobs.length == 0) {	
				isclearInventoryJobRunning = false;
				isclearInventoryJobRunningAndCompleted = true;
			}
			else {
				// A clear job is treated as still running only if a job's name equals the
				// clear-inventory name, ignoring case. Otherwise it is marked completed.
				Job clearInventoryJob = Arrays.asList(jobs).stream()
						.filter(taddmJob -> taddmJob.getName().equalsIgnoreCase(INVENTORY_JOB_NAME))
						.findAny()
						.orElse(null);

				if(clearInventoryJob == null) {
					isclearInventoryJobRunning = false;
					isclearInventoryJobRunningAndCompleted = true;
				}
			}



		}

		return isclearInventoryJobRunningAndCompleted;
	}
}
