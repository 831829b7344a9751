/*
 * Writes the workspace's log files into a zip stream the caller opens and closes. The regular
 * files under the logs directory are gathered, sorted by path and written one entry each, with
 * their modification times; the platform log follows if present. Progress moves one step per file.
 */
package com.ibm.servicestation.logging.internal;

import com.ibm.servicestation.logging.ILogDownload;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.Locations;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Packs the program's logs: every file below {@code <workspace>/logs} (the appliance log {@code esa*.log} and
 * what else is kept there) as {@code logs/<path>}, and the platform's own log {@code <workspace>/.metadata/.log}
 * as {@code logs/platform.log} when there is one.
 */
public class LogDownload implements ILogDownload {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private static final String LOGS = "logs"; //$NON-NLS-1$
	private static final String PLATFORM_LOG = ".metadata/.log"; //$NON-NLS-1$
	private static final String PLATFORM_ENTRY = LOGS + "/platform.log"; //$NON-NLS-1$

	@Override
	public void downloadLogs(IProgressMonitor monitor, ZipOutputStream zip) throws IOException {
		File workspace = Locations.getWorkspace();
		Path logs = new File(workspace, LOGS).toPath();
		List<Path> files;
		if (Files.isDirectory(logs)) {
			// Closing the walk releases its directory handles; the walk also yields directories,
			// so only regular files are kept, and sorting fixes the entry order.
			try (Stream<Path> walk = Files.walk(logs)) {
				files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
			}
		} else {
			files = List.of();
		}
		File platformLog = new File(workspace, PLATFORM_LOG);
		// One extra unit covers the platform log: three log files give four units.
		SubMonitor progress = SubMonitor.convert(monitor, files.size() + 1);
		for (Path file : files) {
			// Entry names always use '/': on Windows, "a\b.log" below logs becomes "logs/a/b.log".
			add(zip, LOGS + '/' + logs.relativize(file).toString().replace(File.separatorChar, '/'), file);
			progress.worked(1);
		}
		if (platformLog.isFile()) {
			add(zip, PLATFORM_ENTRY, platformLog.toPath());
		}
		progress.done();
		// The count leaves out the platform log.
		logger.info("Logs packed: " + files.size() + " files."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static void add(ZipOutputStream zip, String name, Path file) throws IOException {
		ZipEntry entry = new ZipEntry(name);
		entry.setTime(Files.getLastModifiedTime(file).toMillis());
		// An entry must be opened before its bytes are copied and closed after, so the next entry
		// can start.
		zip.putNextEntry(entry);
		Files.copy(file, zip);
		zip.closeEntry();
	}
}
