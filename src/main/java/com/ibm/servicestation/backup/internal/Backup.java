package com.ibm.servicestation.backup.internal;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.backup.IBackup;
import com.ibm.servicestation.backup.IBackupProvider;
import com.ibm.servicestation.control.IControl;
import com.ibm.servicestation.jobs.AbstractJob;
import com.ibm.servicestation.jobs.IJobConstants;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.Duration;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.utils.Locations;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Backup and restore of the appliance configuration through the registered {@link IBackupProvider}s.
 * <p>
 * A backup holds the entry {@value #INFO_ENTRY} (when it was made, and the license acceptance time the appliance
 * had, for information) and what each provider records. A restore checks that entry, lets every provider prepare
 * from the backup, then lets all commit, or all roll back when one preparation fails (severity error or worse).
 * A completed restore is recorded in the activity log and restarts the appliance after {@link #RESTART_DELAY}.
 * The license acceptance is never restored: it stays the user's own act on this appliance.
 * <p>
 * The time of the last backup and the license acceptance time are kept in
 * {@code <workspace>/backup/backup.properties}.
 */
public class Backup implements IBackup {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/** The entry that marks a backup of this kind. */
	static final String INFO_ENTRY = "backup/backup.properties"; //$NON-NLS-1$

	/** Time between a completed restore and the restart. */
	static final Duration RESTART_DELAY = new Duration(0, 0, 0, 30);

	private static final String PLUGIN_ID = "com.ibm.servicestation.platform.services"; //$NON-NLS-1$

	private static final String STATE_FILE = "backup/backup.properties"; //$NON-NLS-1$
	private static final String LAST_BACKUP = "lastBackup"; //$NON-NLS-1$
	private static final String LICENSE_ACCEPTANCE_TIME = "licenseAcceptanceTime"; //$NON-NLS-1$
	private static final String CREATED = "created"; //$NON-NLS-1$

	private static final long DAY = 24L * 60L * 60L * 1000L;

	/** English texts of the labels of the restore results. */
	static final String RESTORE_NAME = "Restore of the configuration"; //$NON-NLS-1$
	static final String NOT_A_BACKUP = "The file is not a backup of the appliance configuration."; //$NON-NLS-1$
	static final String RESTORED = "The configuration was restored."; //$NON-NLS-1$
	static final String NOT_RESTORED = "The configuration could not be restored."; //$NON-NLS-1$

	private static final String AUDIT_RESTORED = "labelAuditRestoreCompleted"; //$NON-NLS-1$
	private static final String AUDIT_NOT_RESTORED = "labelAuditRestoreFailed"; //$NON-NLS-1$

	/**
	 * Copy-on-write, so a DS bind or unbind during a backup or restore loop doesn't fail; each
	 * loop sees the list as it was when the loop began.
	 */
	private final List<IBackupProvider> providers = new CopyOnWriteArrayList<>();

	private BundleContext context;

	/**
	 * DS activation.
	 */
	protected void activate(BundleContext bundleContext) {
		this.context = bundleContext;
	}

	/**
	 * DS bind of a backup provider.
	 */
	public void addProvider(IBackupProvider provider) {
		providers.add(provider);
	}

	/**
	 * DS unbind of a backup provider.
	 */
	public void removeProvider(IBackupProvider provider) {
		providers.remove(provider);
	}

	@Override
	public void backup(IProgressMonitor monitor, ZipOutputStream zip) throws IOException {
		// One unit for the info entry and one per provider, e.g. 5 units for 4 providers.
		SubMonitor progress = SubMonitor.convert(monitor, providers.size() + 1);
		Properties info = new Properties();
		info.setProperty(CREATED, Long.toString(System.currentTimeMillis()));
		// The license time is copied for information only; restore never reads it.
		String license = loadState().getProperty(LICENSE_ACCEPTANCE_TIME);
		if (license != null) {
			info.setProperty(LICENSE_ACCEPTANCE_TIME, license);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		info.store(bytes, null);
		// This entry is written first. Restore treats a zip without it as not a backup.
		zip.putNextEntry(new ZipEntry(INFO_ENTRY));
		zip.write(bytes.toByteArray());
		zip.closeEntry();
		progress.worked(1);
		for (IBackupProvider provider : providers) {
			try {
				provider.record(zip);
			} catch (Exception e) {
				// Any provider failure aborts the whole backup.
				throw new IOException("The backup of " + provider.getClass().getName() + " failed: " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
			}
			progress.worked(1);
		}
		progress.done();
		logger.info("Backup recorded by " + providers.size() + " providers."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public Job startRestoreJob(String user, InputStream zip) throws IOException {
		// The stream is copied to a file, so it is fully read before this method returns, and
		// because ZipFile needs a file.
		File file = File.createTempFile("restore_", ".zip"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			FileHelper.copy(file, zip);
			// Opening the file checks that it is a zip, so a bad upload fails here, before any job
			// starts.
			new ZipFile(file).close();
		} catch (IOException e) {
			// On success, the job deletes the file instead.
			Files.deleteIfExists(file.toPath());
			throw e;
		}
		Job job = new RestoreJob(user, file);
		job.schedule();
		return job;
	}

	/**
	 * Restores a backup.
	 *
	 * @param user who restores
	 * @param file the backup
	 * @return the result
	 */
	IStatus restore(String user, File file) {
		List<IBackupProvider> prepared = new ArrayList<>();
		IStatus failure = null;
		try (ZipFile zip = new ZipFile(file)) {
			if (zip.getEntry(INFO_ENTRY) == null) {
				failure = new Status(IStatus.ERROR, PLUGIN_ID, NOT_A_BACKUP);
			} else {
				for (IBackupProvider provider : providers) {
					IStatus s = provider.prepare(zip);
					// The provider is added before its status is checked, so the provider that
					// failed is rolled back too.
					prepared.add(provider);
					// A null status counts as OK. Only ERROR or CANCEL stop the restore; INFO and
					// WARNING don't.
					if (s != null && s.getSeverity() >= IStatus.ERROR) {
						failure = s;
						break;
					}
				}
			}
		} catch (IOException | RuntimeException e) {
			failure = new Status(IStatus.ERROR, PLUGIN_ID, NOT_RESTORED, e);
		}
		// From here on the zip is closed, so providers must have read everything they need during
		// prepare.
		if (failure != null) {
			for (IBackupProvider provider : prepared) {
				try {
					provider.rollback();
				} catch (RuntimeException e) {
					logger.error("Rollback of " + provider + " failed: " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			logger.error("Restore by " + user + " failed: " + failure.getMessage(), failure.getException()); //$NON-NLS-1$ //$NON-NLS-2$
			AuditLog.instance().log(IStatus.ERROR, AUDIT_NOT_RESTORED, user, failure.getMessage());
			return failure;
		}
		MultiStatus result = new MultiStatus(PLUGIN_ID, 0, RESTORED, null);
		for (IBackupProvider provider : prepared) {
			try {
				provider.commit();
			} catch (RuntimeException e) {
				logger.error("Commit of " + provider + " failed: " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
				// A failed commit only adds a warning. The restore still counts as done, and the
				// appliance still restarts.
				result.add(new Status(IStatus.WARNING, PLUGIN_ID, String.valueOf(e), e));
			}
		}
		logger.info("Configuration restored by " + user); //$NON-NLS-1$
		AuditLog.instance().log(IStatus.OK, AUDIT_RESTORED, user);
		restart(user);
		return result;
	}

	private void restart(String user) {
		BundleContext ctx = context;
		// Before activation there is no context, so no restart happens.
		ServiceReference<IControl> ref = (ctx != null) ? ctx.getServiceReference(IControl.class) : null;
		IControl control = (ref != null) ? ctx.getService(ref) : null;
		if (control == null) {
			logger.error("No control service: the appliance is not restarted after the restore."); //$NON-NLS-1$
			return;
		}
		try {
			control.restart(user, RESTART_DELAY.getTime());
		} finally {
			// The service is released even if restart throws.
			ctx.ungetService(ref);
		}
	}

	@Override
	public int getCurrentBackupAge() {
		Calendar last = getLastBackupUpdateTime();
		if (last == null) {
			return -1;
		}
		// Whole days, rounded down: 47 hours give 1. A last backup in the future, e.g. after the
		// clock was set back, gives 0.
		return (int) Math.max(0L, (System.currentTimeMillis() - last.getTimeInMillis()) / DAY);
	}

	@Override
	public Calendar getLastBackupUpdateTime() {
		String value = loadState().getProperty(LAST_BACKUP);
		if (value == null) {
			return null;
		}
		try {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(Long.parseLong(value));
			return c;
		} catch (NumberFormatException e) {
			// An unreadable time is treated as no backup.
			logger.error("Invalid time of the last backup: " + value); //$NON-NLS-1$
			return null;
		}
	}

	@Override
	public void setLastUpdatedBackupTime() {
		updateState(LAST_BACKUP, Long.toString(System.currentTimeMillis()));
	}

	@Override
	public void updateLicenseAcceptanceTime(Long time) {
		String value = (time != null) ? time.toString() : null;
		// The file is written only on a change, and null removes the key.
		if (value == null ? loadState().getProperty(LICENSE_ACCEPTANCE_TIME) != null
				: !value.equals(loadState().getProperty(LICENSE_ACCEPTANCE_TIME))) {
			updateState(LICENSE_ACCEPTANCE_TIME, value);
		}
	}

	private static File stateFile() {
		return new File(Locations.getWorkspace(), STATE_FILE);
	}

	/**
	 * loadState and updateState share the class monitor, so no read-modify-write is interleaved
	 * with another.
	 */
	private static synchronized Properties loadState() {
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(stateFile().toPath())) {
			p.load(in);
		} catch (NoSuchFileException e) {
			// no backup yet
		} catch (IOException e) {
			logger.error("Cannot read " + stateFile() + ": " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return p;
	}

	private static synchronized void updateState(String key, String value) {
		// Read-modify-write, so the other key in the file is kept.
		Properties p = loadState();
		if (value == null) {
			p.remove(key);
		} else {
			p.setProperty(key, value);
		}
		File file = stateFile();
		try {
			// The directory does not exist before the first write.
			Files.createDirectories(file.getParentFile().toPath());
			try (OutputStream out = Files.newOutputStream(file.toPath())) {
				p.store(out, null);
			}
		} catch (IOException e) {
			// Write failures are only logged; callers never see them.
			logger.error("Cannot write " + file + ": " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Restores a backup file and deletes it.
	 */
	private final class RestoreJob extends AbstractJob {

		private final String user;
		private final File file;

		RestoreJob(String user, File file) {
			super(RESTORE_NAME);
			this.user = user;
			this.file = file;
			// Marks the job as started by a user, in the sense of Eclipse jobs.
			setUser(true);
			setProperty(IJobConstants.JOB_ID_QN, UUID.randomUUID().toString());
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try {
				return restore(user, file);
			} finally {
				// The temporary file is deleted whether the restore succeeded, failed or threw.
				if (!file.delete()) {
					logger.warn("Cannot delete " + file); //$NON-NLS-1$
				}
			}
		}
	}
}
