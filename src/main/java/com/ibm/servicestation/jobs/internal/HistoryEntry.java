package com.ibm.servicestation.jobs.internal;

import com.ibm.servicestation.jobs.IJobHistoryEntry;

import java.util.Calendar;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * One run of a persistent job as the {@link JobHistorian} keeps it. It goes from
 * {@link #SCHEDULED} to {@link #RUNNING} to {@link #COMPLETE}; each change is saved by the historian.
 */
public class HistoryEntry implements IJobHistoryEntry {

	/** State of a run that has not started yet. */
	public static final int SCHEDULED = 0;
	/** State of a run that is running. */
	public static final int RUNNING = 1;
	/** State of a run that has ended; its result is set. */
	public static final int COMPLETE = 2;

	private static final String PID = "pid"; //$NON-NLS-1$
	private static final String NAME = "name"; //$NON-NLS-1$
	private static final String INITIATOR = "initiator"; //$NON-NLS-1$
	private static final String STATE = "state"; //$NON-NLS-1$
	private static final String SCHEDULED_TIME = "scheduled"; //$NON-NLS-1$
	private static final String PERFORMANCE_TIME = "performance"; //$NON-NLS-1$
	private static final String COMPLETION_TIME = "completion"; //$NON-NLS-1$
	private static final String RESULT = "result"; //$NON-NLS-1$
	private static final String SEVERITY = "severity"; //$NON-NLS-1$
	private static final String PLUGIN = "plugin"; //$NON-NLS-1$
	private static final String CODE = "code"; //$NON-NLS-1$
	private static final String MESSAGE = "message"; //$NON-NLS-1$
	private static final String CHILDREN = "children"; //$NON-NLS-1$

	private final String pid;
	private String name;
	private final String initiator;
	/**
	 * Every new run starts as SCHEDULED. Only started() and completed() move it on.
	 */
	private int state = SCHEDULED;
	private IStatus result;
	private final long scheduled;
	/**
	 * A time of 0 means "not yet". calendar() turns 0 into null.
	 */
	private long performance;
	private long completion;

	/**
	 * A run that is about to start.
	 *
	 * @param pid pid of the job
	 * @param name name of the job (an English text the UI translates)
	 * @param initiator who starts the run
	 * @param scheduled when the run was due (ms)
	 */
	public HistoryEntry(String pid, String name, String initiator, long scheduled) {
		this.pid = pid;
		this.name = name;
		this.initiator = initiator;
		this.scheduled = scheduled;
	}

	/**
	 * Notes the start of the run, once.
	 *
	 * @param time when it started (ms)
	 * @return true if the state changed
	 */
	public synchronized boolean started(long time) {
		// Only a SCHEDULED run can start. A repeated call, or one after completion, keeps the
		// first start time.
		if (state != SCHEDULED) {
			return false;
		}
		state = RUNNING;
		performance = time;
		return true;
	}

	/**
	 * Notes the end of the run, once. A run that ends without having been seen running gets the end as
	 * its start.
	 *
	 * @param time when it ended (ms)
	 * @param status its result
	 * @return true if the state changed
	 */
	public synchronized boolean completed(long time, IStatus status) {
		// Completion happens once, so the first result is kept and later calls are ignored.
		if (state == COMPLETE) {
			return false;
		}
		// A run that never started, e.g. one canceled before running, gets performance equal to
		// completion.
		if (performance == 0) {
			performance = time;
		}
		state = COMPLETE;
		completion = time;
		result = status;
		return true;
	}

	/**
	 * @param name the name of the job that performs the run
	 */
	public synchronized void setJobName(String name) {
		this.name = name;
	}

	@Override
	public String getJobPid() {
		return pid;
	}

	@Override
	public synchronized String getJobName() {
		return name;
	}

	@Override
	public String getInitiator() {
		return initiator;
	}

	/**
	 * @return {@link #SCHEDULED}, {@link #RUNNING} or {@link #COMPLETE}
	 */
	@Override
	public synchronized int getState() {
		return state;
	}

	@Override
	public synchronized IStatus getResult() {
		return result;
	}

	@Override
	public Calendar getScheduledTime() {
		return calendar(scheduled);
	}

	@Override
	public synchronized Calendar getPerformanceTime() {
		return calendar(performance);
	}

	@Override
	public synchronized Calendar getCompletionTime() {
		return calendar(completion);
	}

	private static Calendar calendar(long time) {
		// 0 stands for unset, so an instant at exactly the epoch reads as null.
		if (time == 0) {
			return null;
		}
		// A fresh Calendar in the default time zone is built on each call, so callers may change
		// it.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c;
	}

	/**
	 * @return the entry as stored
	 */
	public synchronized JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(PID, pid);
		// JSONObject.NULL keeps the key present, so fromJSON's isNull reads it back as null.
		json.put(NAME, (name != null) ? name : JSONObject.NULL);
		json.put(INITIATOR, (initiator != null) ? initiator : JSONObject.NULL);
		json.put(STATE, state);
		json.put(SCHEDULED_TIME, scheduled);
		json.put(PERFORMANCE_TIME, performance);
		json.put(COMPLETION_TIME, completion);
		// There is no result key while the run is incomplete. fromJSON's optJSONObject then yields
		// null.
		if (result != null) {
			json.put(RESULT, statusToJSON(result));
		}
		return json;
	}

	/**
	 * @param json an entry as stored by {@link #toJSON()}
	 * @return the entry
	 */
	public static HistoryEntry fromJSON(JSONObject json) throws JSONException {
		HistoryEntry e = new HistoryEntry(json.getString(PID), json.isNull(NAME) ? null : json.getString(NAME),
				json.isNull(INITIATOR) ? null : json.getString(INITIATOR), json.getLong(SCHEDULED_TIME));
		// The state is restored directly, without started/completed, so incomplete stored runs
		// stay incomplete until the historian completes them.
		e.state = json.getInt(STATE);
		e.performance = json.getLong(PERFORMANCE_TIME);
		e.completion = json.getLong(COMPLETION_TIME);
		JSONObject result = json.optJSONObject(RESULT);
		if (result != null) {
			e.result = statusFromJSON(result);
		}
		return e;
	}

	private static JSONObject statusToJSON(IStatus status) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(SEVERITY, status.getSeverity());
		json.put(PLUGIN, status.getPlugin());
		json.put(CODE, status.getCode());
		json.put(MESSAGE, status.getMessage());
		// Children are written only for a multi-status, recursively for nested ones.
		if (status.isMultiStatus()) {
			JSONArray children = new JSONArray();
			for (IStatus child : status.getChildren()) {
				children.add(statusToJSON(child));
			}
			json.put(CHILDREN, children);
		}
		return json;
	}

	private static IStatus statusFromJSON(JSONObject json) throws JSONException {
		String plugin = json.getString(PLUGIN);
		int code = json.getInt(CODE);
		String message = json.getString(MESSAGE);
		JSONArray children = json.optJSONArray(CHILDREN);
		// A multi-status with no children comes back as a plain Status.
		if (children == null || children.isEmpty()) {
			return new Status(json.getInt(SEVERITY), plugin, code, message, null);
		}
		// A MultiStatus takes its severity from the children added to it, so the stored severity
		// is used only for a plain Status.
		MultiStatus multi = new MultiStatus(plugin, code, message, null);
		for (int i = 0; i < children.length(); i++) {
			multi.add(statusFromJSON(children.getJSONObject(i)));
		}
		return multi;
	}

	@Override
	public synchronized String toString() {
		return pid + " by " + initiator + " state " + state + " result " + result; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
