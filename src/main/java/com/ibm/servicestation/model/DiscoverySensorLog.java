package com.ibm.servicestation.model;

import java.util.Calendar;

/**
 * The log record of one sensor within a discovery run. The text of the log is fetched
 * separately by the PID of the record.
 */
public class DiscoverySensorLog {

	private String pid;
	private String runId;
	private String sensorName;
	private String target;
	private String status;
	private Calendar time;

	/**
	 * @return the unique id of the record
	 */
	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	/**
	 * @return the id of the discovery run the record belongs to
	 */
	public String getRunId() {
		return runId;
	}

	public void setRunId(String runId) {
		this.runId = runId;
	}

	/**
	 * @return the name of the sensor
	 */
	public String getSensorName() {
		return sensorName;
	}

	public void setSensorName(String sensorName) {
		this.sensorName = sensorName;
	}

	/**
	 * @return the address or name of the device the sensor examined
	 */
	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	/**
	 * @return the outcome as reported by the discovery engine
	 */
	public String getStatus() {
		// This is free text from the engine, not one of the DiscoveryRun STATUS_ constants.
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return when the sensor ran, null when not known
	 */
	public Calendar getTime() {
		// The time is cloned both ways because Calendar is mutable. Callers never share the stored
		// instance.
		return (time == null) ? null : (Calendar) time.clone();
	}

	public void setTime(Calendar time) {
		this.time = (time == null) ? null : (Calendar) time.clone();
	}

	@Override
	public String toString() {
		// Only fields are printed, never the log text, which is fetched separately by PID.
		return "DiscoverySensorLog[" + sensorName + " on " + target + ", run=" + runId + ", status=" + status + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}
}
