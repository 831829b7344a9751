package com.ibm.servicestation.model;

/**
 * The part of the model store that discovery writes to: the runs, the logs of their sensors and
 * the inventory objects they find. The model store registers it as a service beside
 * {@link IModelApi}.
 */
public interface IDiscoveryRecorder {

	/** Property of an inventory object holding the IP address it was discovered at. */
	String CONTEXT_IP = "contextIp"; //$NON-NLS-1$

	/**
	 * Records a new run in progress. Its run id is the start time as yyyyMMddHHmmss, made
	 * unique among the stored runs; the discovery server files its logs under that id.
	 *
	 * @param displayName the name shown for the run
	 * @param profileName the discovery profile it uses
	 * @param runType     how it was started, for example "user" or "scheduled"
	 * @param serverId    the id of the discovery server that runs it
	 * @return the stored run
	 */
	DiscoveryRun startRun(String displayName, String profileName, String runType, String serverId) throws ModelApiException;

	/**
	 * Records the log of one sensor of a run.
	 *
	 * @param runId      the run id of the run
	 * @param sensorName the name of the sensor
	 * @param target     the address the sensor examined
	 * @param status     the outcome
	 * @param text       the text of the log
	 */
	void addSensorLog(String runId, String sensorName, String target, String status, String text) throws ModelApiException;

	/**
	 * Stores an object found by discovery: it replaces the object stored for the same address
	 * (property {@link #CONTEXT_IP}), keeping that object's PID, and its last modification is
	 * now.
	 *
	 * @param object the object, with its class name, name and properties
	 */
	void recordInventoryObject(InventoryObject object) throws ModelApiException;

	/**
	 * Records how a run ended.
	 *
	 * @param runId           the run id of the run
	 * @param terminationType one of the DiscoveryRun TERMINATION_ constants
	 */
	void endRun(String runId, int terminationType) throws ModelApiException;
}
