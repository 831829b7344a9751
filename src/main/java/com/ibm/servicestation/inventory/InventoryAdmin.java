package com.ibm.servicestation.inventory;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.jobs.IJobConstants;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.ModelApiException;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The inventory cleanup: removes from the model store the inventory objects of the cleanup classes that have not
 * changed for longer than the expiry age, which the model store records in a cleanup archive. The expiry age in
 * days is the setting {@value #EXPIRY_AGE} of Config Admin PID {@value #SETTINGS_PID} (the inventory settings
 * page's), {@value #DEFAULT_EXPIRY_AGE} when none is set. One cleanup runs at a time; its outcome goes to the
 * activity log.
 */
public class InventoryAdmin implements IInventoryAdmin {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private static final String PLUGIN_ID = "com.ibm.servicestation.inventory"; //$NON-NLS-1$

	/** The PID of the inventory settings. */
	static final String SETTINGS_PID = "com.ibm.servicestation.inventory"; //$NON-NLS-1$

	/** The key of the expiry age in days. */
	static final String EXPIRY_AGE = "expiryAge"; //$NON-NLS-1$

	/** Expiry age when none is set. */
	static final int DEFAULT_EXPIRY_AGE = 60;

	/** Family of the cleanup jobs. */
	private static final Object FAMILY = InventoryAdmin.class;

	/**
	 * Volatile because DS threads write these fields and the cleanup job reads them.
	 */
	private volatile IModelApi api;
	private volatile BundleContext context;

	/**
	 * DS activation.
	 *
	 * @param ctx the bundle's context, for the settings
	 */
	protected void activate(BundleContext ctx) {
		context = ctx;
	}

	/**
	 * DS deactivation: cancels the cleanups.
	 */
	protected void deactivate() {
		// Cancels waiting and running cleanups. A cleanup still running after this reads a null
		// context and falls back to the default expiry age.
		Job.getJobManager().cancel(FAMILY);
		context = null;
	}

	protected void setApi(IModelApi a) {
		api = a;
	}

	protected void unsetApi(IModelApi a) {
		// Clears only when the unbound service is the current one, so an unbind that arrives after
		// the bind of a replacement keeps the replacement.
		if (api == a) {
			api = null;
		}
	}

	@Override
	public Job[] getInventoryJobs() {
		return Job.getJobManager().find(FAMILY);
	}

	/**
	 * Starts a cleanup; while one waits or runs, returns that one.
	 */
	@Override
	public synchronized Job startInventoryCleanup(final String user) {
		// The method is synchronized, so the check and the schedule cannot interleave: two callers
		// never start two cleanups. A scheduled job is found by find from then on.
		Job[] running = getInventoryJobs();
		if (running.length > 0) {
			// The existing job is returned as is; the new initiator is neither recorded nor
			// audited.
			return running[0];
		}
		Job job = new Job("Inventory cleanup") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// The audit entry carries the status message: the number of days on success, the
				// reason on failure.
				IStatus status = cleanup(user, monitor);
				if (status.isOK()) {
					AuditLog.instance().log(IStatus.OK, "labelAuditInventoryCleanupCompleted", user, status.getMessage()); //$NON-NLS-1$
				} else {
					AuditLog.instance().log(IStatus.ERROR, "labelAuditInventoryCleanupFailed", user, status.getMessage()); //$NON-NLS-1$
				}
				return status;
			}

			@Override
			public boolean belongsTo(Object family) {
				return family == FAMILY;
			}
		};
		job.setUser(true);
		// Each cleanup gets its own random id as a job property.
		job.setProperty(IJobConstants.JOB_ID_QN, UUID.randomUUID().toString());
		job.schedule();
		return job;
	}

	/**
	 * Runs a cleanup.
	 *
	 * @param user who started it
	 * @param monitor progress, may be null
	 * @return OK with the number of days as message, or ERROR with the reason
	 */
	IStatus cleanup(String user, IProgressMonitor monitor) {
		// Read once, so an unbind during the run does not change the model used.
		IModelApi model = api;
		if (model == null) {
			return new Status(IStatus.ERROR, PLUGIN_ID, "The inventory model service is not available."); //$NON-NLS-1$
		}
		try {
			// The age is read and checked first, so a bad setting fails before anything is
			// deleted.
			int days = expiryAge(readExpiryAge());
			List<String> classes = classes(model.getInventoryCleanUpObjects());
			int before = model.getInventoryCleanupArchives(null, null).size();
			model.deleteCDMObjectsExceedingAge(days, classes.toArray(new String[0]), monitor);
			// The written archives are the increase in the archive count, for example 7 after
			// minus 5 before is 2.
			int archives = model.getInventoryCleanupArchives(null, null).size() - before;
			logger.info("Inventory cleanup by " + user + ": objects of " + classes + " older than " + days //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ " days removed, " + archives + " archive(s) written."); //$NON-NLS-1$ //$NON-NLS-2$
			return new Status(IStatus.OK, PLUGIN_ID, String.valueOf(days));
		} catch (ModelApiException | IOException | IllegalArgumentException e) {
			logger.error("Inventory cleanup failed", e); //$NON-NLS-1$
			return new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e);
		}
	}

	/**
	 * @param setting the stored expiry age, null or empty when none is set
	 * @return the age in days
	 * @throws IllegalArgumentException if the setting is no number of days greater than zero
	 */
	static int expiryAge(String setting) {
		// Null or blank gives 60 days. " 30 " gives 30 and "+5" gives 5. "0" and "-1" fail as not
		// greater than zero. "abc" fails as no number, and so does a value beyond int range.
		if (setting == null || setting.trim().isEmpty()) {
			return DEFAULT_EXPIRY_AGE;
		}
		int days;
		try {
			days = Integer.parseInt(setting.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("The inventory expiry age is no number: " + setting, e); //$NON-NLS-1$
		}
		if (days <= 0) {
			throw new IllegalArgumentException("The inventory expiry age must be greater than zero: " + days); //$NON-NLS-1$
		}
		return days;
	}

	/**
	 * @param list inventory classes, comma separated
	 * @return the classes, without blanks
	 */
	static List<String> classes(String list) {
		List<String> classes = new ArrayList<>();
		if (list != null) {
			// Blank entries are dropped, for example "a, ,b," gives [a, b]. Null gives an empty
			// list.
			for (String c : list.split(",")) { //$NON-NLS-1$
				if (!c.trim().isEmpty()) {
					classes.add(c.trim());
				}
			}
		}
		return classes;
	}

	private String readExpiryAge() throws IOException {
		BundleContext ctx = context;
		if (ctx == null) {
			return null;
		}
		// A tracker is opened for each read and closed in finally. Without a ConfigurationAdmin
		// service the age is null, so the default applies.
		ServiceTracker<ConfigurationAdmin, ConfigurationAdmin> st = new ServiceTracker<>(ctx, ConfigurationAdmin.class,
				null);
		st.open();
		try {
			ConfigurationAdmin cm = st.getService();
			Configuration[] configs = (cm == null) ? null
					: cm.listConfigurations("(service.pid=" + SETTINGS_PID + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			// Only the first configuration with the settings PID is used. Missing configurations
			// or properties mean no setting.
			if (configs == null || configs.length == 0 || configs[0].getProperties() == null) {
				return null;
			}
			Dictionary<String, Object> d = configs[0].getProperties();
			Object age = d.get(EXPIRY_AGE);
			// An Integer or a String value both become text for expiryAge.
			return (age == null) ? null : age.toString();
		} catch (InvalidSyntaxException e) {
			// Wrapped as IOException, so cleanup reports it as an ERROR status.
			throw new IOException(e.getMessage(), e);
		} finally {
			st.close();
		}
	}
}
