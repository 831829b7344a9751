package com.ibm.servicestation.backup;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;

/**
 * OSGi service backing up and restoring the appliance configuration through the {@link IBackupProvider}s.
 */
public interface IBackup {

	/**
	 * Records the data of all providers.
	 *
	 * @param monitor progress monitor, may be null
	 * @param zip the backup to write
	 * @throws IOException when the backup cannot be written
	 */
	void backup(IProgressMonitor monitor, ZipOutputStream zip) throws IOException;

	/**
	 * Reads a backup and starts a job restoring it. The stream is read completely before this method returns.
	 *
	 * @param user who starts the restore
	 * @param zip the backup zip
	 * @return the started job
	 * @throws IOException when the backup cannot be read
	 */
	Job startRestoreJob(String user, InputStream zip) throws IOException;

	/**
	 * @return age of the last backup in days, or a negative value if none was made
	 */
	int getCurrentBackupAge();

	/**
	 * @return when the last backup was made, or null
	 */
	Calendar getLastBackupUpdateTime();

	/**
	 * Records now as the time of the last backup.
	 */
	void setLastUpdatedBackupTime();

	/**
	 * @param time when the license was accepted (ms since the epoch), or null if it is not accepted
	 */
	void updateLicenseAcceptanceTime(Long time);
}
