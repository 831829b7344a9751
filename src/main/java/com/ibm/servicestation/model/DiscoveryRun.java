package com.ibm.servicestation.model;

import java.util.Calendar;

/**
 * One run of the discovery engine: when it started and ended, which profile it used, and how
 * it went.
 */
public class DiscoveryRun {

	/** Status of a run that has not started yet. */
	public static final int STATUS_PENDING = 0;

	/** Status of a run in progress. */
	public static final int STATUS_RUNNING = 1;

	/** Status of a finished run; see the termination type for how it finished. */
	public static final int STATUS_COMPLETE = 2;

	/** Termination type of a run that has not finished. */
	public static final int TERMINATION_NONE = 0;

	/** Termination type of a run that finished normally. */
	public static final int TERMINATION_NORMAL = 1;

	/** Termination type of a run that was stopped. */
	public static final int TERMINATION_STOPPED = 2;

	/** Termination type of a run that failed. */
	public static final int TERMINATION_FAILED = 3;

	private String pid;
	private String runId;
	private String displayName;
	private String profileName;
	private String runType;
	private String serverId;
	private Calendar startTime;
	private Calendar endTime;
	/**
	 * A new run is pending and not terminated. Nothing checks that later values are among the
	 * constants.
	 */
	private int status = STATUS_PENDING;
	private int terminationType = TERMINATION_NONE;

	/**
	 * @return the unique id of the stored run
	 */
	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	/**
	 * @return the id the discovery engine gave the run; its logs are filed under it
	 */
	public String getRunId() {
		return runId;
	}

	public void setRunId(String runId) {
		this.runId = runId;
	}

	/**
	 * @return the display name if one is set, else the run id
	 */
	public String getDisplayName() {
		// The display name falls back to the run id, so it is null until one of the two is set.
		return (displayName != null) ? displayName : runId;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * @return the name of the discovery profile the run used
	 */
	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	/**
	 * @return how the run was started (for example by a user or a schedule)
	 */
	public String getRunType() {
		return runType;
	}

	public void setRunType(String runType) {
		this.runType = runType;
	}

	/**
	 * @return the id of the discovery server that ran it
	 */
	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	/**
	 * @return when the run started, null when it has not
	 */
	public Calendar getStartTime() {
		// Calendar is mutable, so it is copied on the way out and on the way in. Callers can never
		// change the stored times.
		return copy(startTime);
	}

	public void setStartTime(Calendar startTime) {
		this.startTime = copy(startTime);
	}

	/**
	 * @return when the run ended, null while it has not
	 */
	public Calendar getEndTime() {
		return copy(endTime);
	}

	public void setEndTime(Calendar endTime) {
		this.endTime = copy(endTime);
	}

	/**
	 * @return one of the STATUS_ constants
	 */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * @return one of the TERMINATION_ constants
	 */
	public int getTerminationType() {
		return terminationType;
	}

	public void setTerminationType(int terminationType) {
		this.terminationType = terminationType;
	}

	private static Calendar copy(Calendar calendar) {
		return (calendar == null) ? null : (Calendar) calendar.clone();
	}

	@Override
	public String toString() {
		// Status and termination print as numbers: a normally finished run shows "status=2,
		// termination=1".
		return "DiscoveryRun[" + runId + ", pid=" + pid + ", profile=" + profileName + ", status=" + status //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ ", termination=" + terminationType + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
