package com.ibm.servicestation.logging;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Service that packs the appliance's log files into a zip archive for download.
 */
public interface ILogDownload {

	/**
	 * Writes the log files as entries of the given archive. The archive is neither finished nor
	 * closed; the caller does that.
	 *
	 * @param monitor progress monitor, may be null
	 * @param zip the archive to write to
	 * @throws IOException if a log file cannot be read or the archive cannot be written
	 */
	void downloadLogs(IProgressMonitor monitor, ZipOutputStream zip) throws IOException;
}
