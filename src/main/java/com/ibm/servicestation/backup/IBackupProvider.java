package com.ibm.servicestation.backup;

import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;

/**
 * OSGi service taking part in backup and restore of the appliance configuration. On backup each provider
 * records its data into the backup zip; on restore every provider first prepares from the zip, then all commit,
 * or all roll back if any preparation failed.
 */
public interface IBackupProvider {

	/**
	 * Writes the provider's data into the backup.
	 *
	 * @param zip the backup being written
	 * @throws Exception when the data cannot be recorded
	 */
	void record(ZipOutputStream zip) throws Exception;

	/**
	 * Reads and checks the provider's data from a backup, without applying it yet.
	 *
	 * @param zip the backup being restored
	 * @return the result; not OK stops the restore
	 */
	IStatus prepare(ZipFile zip);

	/**
	 * Applies the prepared data.
	 */
	void commit();

	/**
	 * Discards the prepared data.
	 */
	void rollback();
}
