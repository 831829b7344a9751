package com.ibm.servicestation.jobs.internal;

import com.ibm.servicestation.jobs.IJobHistorian;
import com.ibm.servicestation.jobs.IJobHistoryEntry;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.Locations;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The history of the runs of the persistent jobs, kept per job pid in
 * {@code <workspace>/jobs/history/<pid>.json} (a JSON array, newest run first, at most {@value #MAX_ENTRIES}
 * runs). A run that was not complete when the program stopped is completed as interrupted when its job's
 * history is first read again.
 */
public class JobHistorian implements IJobHistorian {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/** Runs kept per job. */
	static final int MAX_ENTRIES = 50;

	private static final String FOLDER = "jobs/history"; //$NON-NLS-1$
	private static final String SUFFIX = ".json"; //$NON-NLS-1$

	/** Result of a run the stop of the program interrupted: the English text of its label. */
	static final String INTERRUPTED = "The run was interrupted when the appliance stopped."; //$NON-NLS-1$

	/** Histories read so far, by pid, newest run first. */
	private final Map<String, LinkedList<HistoryEntry>> histories = new HashMap<>();

	/**
	 * Records a new run.
	 *
	 * @param entry the run
	 */
	public void add(HistoryEntry entry) {
		// One lock guards both the cache and the files, so reads and writes of histories never
		// interleave.
		synchronized (histories) {
			LinkedList<HistoryEntry> list = load(entry.getJobPid());
			// Newest first. Adding the 51st run drops the oldest one.
			list.addFirst(entry);
			while (list.size() > MAX_ENTRIES) {
				list.removeLast();
			}
			save(entry.getJobPid(), list);
		}
	}

	/**
	 * Saves the change of a recorded run.
	 *
	 * @param entry the run
	 */
	public void changed(HistoryEntry entry) {
		synchronized (histories) {
			LinkedList<HistoryEntry> list = load(entry.getJobPid());
			// HistoryEntry does not override equals, so this is an identity check. A run already
			// trimmed from the list is not written again.
			if (list.contains(entry)) {
				save(entry.getJobPid(), list);
			}
		}
	}

	@Override
	public List<IJobHistoryEntry> getJobHistory(String pid) {
		synchronized (histories) {
			LinkedList<HistoryEntry> list = load(pid);
			// The interface wants null, not an empty list, when a job has no runs.
			return list.isEmpty() ? null : new ArrayList<>(list);
		}
	}

	@Override
	public IJobHistoryEntry getLastJobHistory(String pid) {
		synchronized (histories) {
			LinkedList<HistoryEntry> list = load(pid);
			return list.isEmpty() ? null : list.getFirst();
		}
	}

	private LinkedList<HistoryEntry> load(String pid) {
		LinkedList<HistoryEntry> list = histories.get(pid);
		if (list != null) {
			return list;
		}
		list = new LinkedList<>();
		// The list is cached before reading, so each pid's file is read at most once, even if
		// reading fails.
		histories.put(pid, list);
		if (pid == null) {
			return list;
		}
		File file = file(pid);
		boolean interrupted = false;
		try {
			JSONArray json = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			for (int i = 0; i < json.length(); i++) {
				HistoryEntry e = HistoryEntry.fromJSON(json.getJSONObject(i));
				// A run still incomplete on its first read after a restart was cut off by the
				// stop. It is completed as canceled at the current time.
				if (e.getState() != HistoryEntry.COMPLETE) {
					e.completed(System.currentTimeMillis(), new Status(IStatus.CANCEL, PersistentJob.PLUGIN_ID, INTERRUPTED));
					interrupted = true;
				}
				list.add(e);
			}
		} catch (NoSuchFileException e) {
			// No file yet means no runs so far. Nothing is logged.
			return list;
		} catch (IOException | JSONException | RuntimeException e) {
			// The list keeps the entries read before the error.
			logger.error("Cannot read the job history " + file + ": " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The file is rewritten only when interrupted runs changed its content.
		if (interrupted) {
			save(pid, list);
		}
		return list;
	}

	private static void save(String pid, List<HistoryEntry> list) {
		File file = file(pid);
		try {
			JSONArray json = new JSONArray();
			for (HistoryEntry e : list) {
				json.add(e.toJSON());
			}
			// The history folder is created on the first save.
			Files.createDirectories(file.getParentFile().toPath());
			// The history is written to a temporary file and moved atomically, so a stop during
			// the write leaves the previous file whole.
			File tmp = new File(file.getPath() + ".tmp"); //$NON-NLS-1$
			Files.write(tmp.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException | JSONException e) {
			logger.error("Cannot save the job history " + file + ": " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @return the history file of a job; characters other than letters, digits, '.', '-' and '_' in the pid
	 *         become '_'
	 */
	private static File file(String pid) {
		// "com.ibm.servicestation.FullCollectionJob" stays as is, while "a/b" becomes "a_b.json".
		return new File(new File(Locations.getWorkspace(), FOLDER), pid.replaceAll("[^A-Za-z0-9._-]", "_") + SUFFIX); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
