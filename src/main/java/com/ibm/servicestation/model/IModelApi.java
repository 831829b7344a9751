package com.ibm.servicestation.model;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;

/**
 * The model API: the store of discovery configuration (scope sets and their elements, access
 * entries, anchors, gateways, sensor settings) and the view on the discovery server and its
 * inventory (discovery runs, sensor logs, inventory objects, cleanup archives, database
 * maintenance). Methods whose name ends in <code>UserThread</code> do the same as the method
 * without the suffix, but run under the authority of the calling user rather than the
 * system. Progress monitors may be null.
 */
public interface IModelApi {

	// ------------------------------------------------------------------ scope sets

	/**
	 * Creates an empty, enabled scope set.
	 *
	 * @param name the name of the new set
	 * @return the stored set, with its PID
	 * @throws ModelApiException {@link ModelApiException#DUPLICATE_SCOPE_SET} when a set with
	 *                           that name exists
	 */
	ScopeSet addScopeSet(String name) throws ModelApiException;

	/**
	 * @param ss the set to delete, with its elements
	 * @return false when the set did not exist
	 */
	boolean deleteScopeSet(ScopeSet ss) throws ModelApiException;

	/**
	 * @param scopesetId the PID of the set, or its name
	 * @return the set with its elements (null when it has none), or null when it does not exist
	 */
	ScopeSet getScopeSet(String scopesetId) throws ModelApiException;

	/** @see #getScopeSet(String) */
	ScopeSet getScopeSetUserThread(String scopesetId) throws ModelApiException;

	/**
	 * @param includeElements true to load the elements of the sets (and so their address
	 *                        counts); false for the sets alone, whose elements are then null
	 * @return all sets, enabled and disabled, ordered by name
	 */
	List<ScopeSet> getScopeSets(boolean includeElements) throws ModelApiException;

	/** @see #getScopeSets(boolean) */
	List<ScopeSet> getScopeSetsUserThread(boolean includeElements) throws ModelApiException;

	/**
	 * @return all scope sets as the text of a JSON array of objects with the members guid (the
	 *         PID), name, displayName, enabled and lastModified, ordered by name
	 */
	String getJsonScopeSetList() throws ModelApiException;

	/**
	 * @return the recommended maximum number of IP addresses in one scope set
	 */
	int getScopeSetLimit() throws ModelApiException;

	/**
	 * Enables or disables a scope set. The set is found by the second argument when it is not
	 * null, else by the first.
	 *
	 * @param nameOrPid    the name or PID of the set
	 * @param scopeSetPid  the PID of the set, or null
	 * @param activeStatus true to enable the set, false to disable it
	 * @return true when the status was changed
	 */
	boolean toggleScopeSetStatus(String nameOrPid, String scopeSetPid, boolean activeStatus) throws ModelApiException;

	// ------------------------------------------------------------------ scope elements

	/**
	 * Adds an element without exclusions to a scope set.
	 *
	 * @param ssPid the PID of the set
	 * @param se    the new element
	 * @throws ModelApiException {@link ModelApiException#DUPLICATE_SCOPE} when the set already
	 *                           has the element
	 */
	void addScopeElement(String ssPid, ScopeElement se) throws ModelApiException;

	/**
	 * Adds an element to a scope set.
	 *
	 * @param ssPid      the PID of the set
	 * @param se         the new element
	 * @param exclusions the exclusions of the element, may be null
	 * @throws ModelApiException {@link ModelApiException#DUPLICATE_SCOPE} when the set already
	 *                           has the element
	 */
	void addScopeElement(String ssPid, ScopeElement se, List<ScopeElement> exclusions) throws ModelApiException;

	/** @see #addScopeElement(String, ScopeElement, List) */
	void addScopeElementUserThread(String ssPid, ScopeElement se, List<ScopeElement> exclusions) throws ModelApiException;

	/**
	 * Replaces a stored element (found by the PID of <code>se</code>) and its exclusions.
	 *
	 * @param ssPid      the PID of the set holding the element
	 * @param se         the new content of the element
	 * @param exclusions the new exclusions, may be null
	 */
	void updateScopeElement(String ssPid, ScopeElement se, List<ScopeElement> exclusions) throws ModelApiException;

	/**
	 * @param se the element to delete
	 * @return false when the element did not exist
	 */
	boolean deleteScopeElement(ScopeElement se) throws ModelApiException;

	/**
	 * @param scopeId the PID of the element
	 * @return the element with its exclusions, or null when it does not exist
	 */
	ScopeElement getScopeElement(String scopeId) throws ModelApiException;

	/** @see #getScopeElement(String) */
	ScopeElement getScopeElementUserThread(String pid) throws ModelApiException;

	/**
	 * Replaces all elements of a scope set.
	 *
	 * @param scopesetPid the PID of the set
	 * @param elements    the new elements
	 */
	void importScopeElements(String scopesetPid, List<ScopeElement> elements) throws ModelApiException;

	/**
	 * Adds elements to a scope set, skipping those it already has.
	 *
	 * @param scopesetPid the PID of the set
	 * @param elements    the elements to add
	 */
	void importScopeElementsAppend(String scopesetPid, List<ScopeElement> elements) throws ModelApiException;

	/** @see #importScopeElementsAppend(String, List) */
	void importScopeElementsAppendUserThread(String scopesetPid, List<ScopeElement> elements) throws ModelApiException;

	/**
	 * Removes all elements of a scope set.
	 *
	 * @param scopesetPid the PID of the set
	 */
	void pruneScopeElements(String scopesetPid) throws ModelApiException;

	/** @see #pruneScopeElements(String) */
	void pruneScopeElementsUserThread(String scopesetPid) throws ModelApiException;

	/**
	 * Moves elements from one scope set to another.
	 *
	 * @param scopeElementPids  the PIDs of the elements
	 * @param sourceScopeSetPid the PID of the set holding them
	 * @param targetScopeSetPid the PID of the set to move them to
	 * @throws ModelApiException {@link ModelApiException#DUPLICATE_SCOPE} when the target set
	 *                           already has one of the elements
	 */
	void moveScopes(List<String> scopeElementPids, String sourceScopeSetPid, String targetScopeSetPid) throws ModelApiException;

	// ------------------------------------------------------------------ access entries

	/**
	 * @param ae the new entry
	 * @throws ModelApiException {@link ModelApiException#DUPLICATE_ACCESS_ENTRY} when an entry
	 *                           with the same name and class exists
	 */
	void addAccessEntry(AccessEntry ae) throws ModelApiException;

	/** @see #addAccessEntry(AccessEntry) */
	void addAccessEntryUserThread(AccessEntry ae) throws ModelApiException;

	/**
	 * Replaces the stored entry with the same PID.
	 *
	 * @param entry the new content of the entry
	 * @return false when the entry did not exist
	 */
	boolean updateAccessEntry(AccessEntry entry) throws Exception;

	/**
	 * @param ae the entry to delete
	 * @return false when the entry did not exist
	 */
	boolean deleteAccessEntry(AccessEntry ae) throws ModelApiException;

	/** @see #deleteAccessEntry(AccessEntry) */
	boolean deleteAccessEntryUserThread(AccessEntry entry) throws ModelApiException;

	/**
	 * @return all access entries
	 */
	List<AccessEntry> getAccessEntries() throws ModelApiException;

	/** @see #getAccessEntries() */
	List<AccessEntry> getAccessEntriesUserThread() throws ModelApiException;

	/**
	 * @param pid the PID of the entry
	 * @return the entry, or null when it does not exist
	 */
	AccessEntry getAccessEntry(String pid) throws ModelApiException;

	/**
	 * @param credentialClass the authenticator class name of the entry
	 * @param credentialKey   the name of the entry
	 * @return the entry, or null when it does not exist
	 */
	AccessEntry getAccessEntry(String credentialClass, String credentialKey) throws ModelApiException;

	// ------------------------------------------------------------------ anchors and gateways

	/**
	 * @return all anchors
	 */
	List<Anchor> getAnchors() throws ModelApiException;

	/**
	 * @param ipAddress the IP address of the anchor
	 * @return the anchor, or null when it does not exist
	 */
	Anchor getAnchor(String ipAddress) throws ModelApiException;

	/**
	 * @param anchor the new anchor
	 */
	void addAnchor(Anchor anchor) throws ModelApiException;

	/**
	 * Replaces the stored anchor with the same IP address.
	 *
	 * @param anchor the new content of the anchor
	 * @return false when the anchor did not exist
	 */
	boolean updateAnchor(Anchor anchor) throws ModelApiException;

	/**
	 * @param anchor the anchor to delete
	 * @return false when the anchor did not exist
	 */
	boolean deleteAnchor(Anchor anchor) throws ModelApiException;

	/**
	 * @return the port discovery uses to reach the anchors
	 */
	int getAnchorPort() throws ModelApiException;

	/**
	 * @param port the port discovery uses to reach the anchors
	 */
	void setAnchorPort(Integer port) throws ModelApiException;

	/**
	 * @return all Windows gateways
	 */
	List<Gateway> getGateways() throws ModelApiException;

	/**
	 * @param ipAddress the IP address of the gateway
	 * @return the gateway, or null when it does not exist
	 */
	Gateway getGateway(String ipAddress) throws ModelApiException;

	/**
	 * @param gateway the new gateway
	 */
	void addGateway(Gateway gateway) throws ModelApiException;

	/**
	 * Replaces the stored gateway with the same IP address.
	 *
	 * @param gateway the new content of the gateway
	 * @return false when the gateway did not exist
	 */
	boolean updateGateway(Gateway gateway) throws ModelApiException;

	/**
	 * @param gateway the gateway to delete
	 * @return false when the gateway did not exist
	 */
	boolean deleteGateway(Gateway gateway) throws ModelApiException;

	// ------------------------------------------------------------------ sensors and profiles

	/**
	 * @param includeInactive true to include disabled profiles
	 * @return the discovery profiles
	 */
	List<DiscoveryProfile> getProfiles(boolean includeInactive) throws ModelApiException;

	/** @see #getProfiles(boolean) */
	List<DiscoveryProfile> getProfilesUserThread(boolean includeInactive) throws ModelApiException;

	/**
	 * @return all discovery sensors
	 */
	List<DiscoverySensor> getSensors() throws ModelApiException;

	/**
	 * @return the timeout settings of all sensors
	 */
	List<SensorTimeout> getSensorTimeouts() throws ModelApiException;

	/**
	 * @param sensorName the name of the sensor
	 * @param timeout    the new timeout in minutes, null or empty to return to the default
	 * @throws ModelApiException when the sensor is not known or the timeout is not a number
	 */
	void updateSensorTimeout(String sensorName, String timeout) throws ModelApiException;

	// ------------------------------------------------------------------ discovery runs

	/**
	 * @param runId the PID of the run, or its run id
	 * @return the run, or null when it does not exist
	 */
	DiscoveryRun getDiscoveryRun(String runId) throws ModelApiException;

	/**
	 * @param progress a progress monitor, may be null
	 * @param criteria paging criteria, null for all
	 * @return the runs, newest first
	 */
	List<DiscoveryRun> getDiscoveryRuns(IProgressMonitor progress, ResultsProperties criteria) throws ModelApiException;

	/**
	 * @param progress a progress monitor, may be null
	 * @param runId    the run id of the run
	 * @param criteria paging criteria, null for all
	 * @return the sensor log records of the run
	 */
	List<DiscoverySensorLog> getDiscoveryRunSensorLogs(IProgressMonitor progress, String runId, ResultsProperties criteria)
			throws ModelApiException;

	/**
	 * @param id the PID of a sensor log record
	 * @return the text of the log
	 */
	String getDiscoveryRunSensorLogText(String id) throws ModelApiException;

	/**
	 * @param runPid    the PID of the run, or its run id
	 * @param recursive true to delete its sensor logs too
	 * @return false when the run did not exist
	 */
	boolean deleteDiscoveryRun(String runPid, boolean recursive) throws ModelApiException;

	/**
	 * @return the status of the discovery engine, one of the DiscoveryRun STATUS_ constants
	 */
	int getDiscoveryStatus() throws ModelApiException;

	/**
	 * @return the jobs currently running against the discovery server, never null
	 */
	Job[] getTaddmRunningJobs();

	// ------------------------------------------------------------------ inventory

	/**
	 * @param progress    a progress monitor, may be null
	 * @param definitions the names of inventory datasets
	 * @return one result per dataset, in the same order: an Integer count, or the Throwable
	 *         that prevented counting
	 */
	List<Object> getInventoryCounts(IProgressMonitor progress, List<String> definitions) throws ModelApiException;

	/**
	 * @param progress a progress monitor, may be null
	 * @return the names of the inventory datasets that can be counted and listed
	 */
	List<String> getInventoryDatasetNames(IProgressMonitor progress) throws ModelApiException;

	/**
	 * @param progress a progress monitor, may be null
	 * @param id       the PID of the object
	 * @param criteria paging criteria, may be null
	 * @return the object, or null when it does not exist
	 */
	InventoryObject getInventoryObject(IProgressMonitor progress, String id, ResultsProperties criteria) throws ModelApiException;

	/**
	 * @param progress   a progress monitor, may be null
	 * @param definition the name of an inventory dataset
	 * @param criteria   paging criteria, null for all
	 * @return the objects of the dataset
	 */
	List<InventoryObject> getInventoryObjects(IProgressMonitor progress, String definition, ResultsProperties criteria)
			throws ModelApiException;

	/**
	 * @param instanceName the name of an inventory object
	 * @return true when it is a computer system
	 */
	boolean isComputerSystem(String instanceName) throws ModelApiException;

	/**
	 * @param id the PID of the archive
	 * @return the archive, or null when it does not exist
	 */
	InventoryCleanupArchive getInventoryCleanupArchive(String id) throws ModelApiException;

	/**
	 * @param progress a progress monitor, may be null
	 * @param criteria paging criteria, null for all
	 * @return the archives of the inventory cleanups, newest first
	 */
	List<InventoryCleanupArchive> getInventoryCleanupArchives(IProgressMonitor progress, ResultsProperties criteria)
			throws ModelApiException;

	/**
	 * @return the inventory classes the inventory cleanup removes (comma separated)
	 */
	String getInventoryCleanUpObjects() throws ModelApiException;

	/**
	 * @return "true" when discovery reconciles objects by their last modified time, else
	 *         "false"
	 */
	String getLastTimeModifiedSetting() throws ModelApiException;

	/**
	 * @param lastTimeModified "true" or "false", see {@link #getLastTimeModifiedSetting()}
	 * @param comment          a comment recorded with the setting
	 */
	void updateLastModifiedTimeSetting(String lastTimeModified, String comment) throws ModelApiException;

	/**
	 * Deletes the objects of the given inventory classes that have not been modified for more
	 * than the given number of days, and records them in a new cleanup archive (none when
	 * nothing was deleted).
	 *
	 * @param retentionDays the age in days after which an object is deleted
	 * @param cdmObjects    the inventory class names, null or empty for all classes
	 * @param monitor       a progress monitor, may be null
	 */
	void deleteCDMObjectsExceedingAge(int retentionDays, String[] cdmObjects, IProgressMonitor monitor);

	/**
	 * Deletes all objects of the given inventory classes, and records them in a new cleanup
	 * archive (none when nothing was deleted).
	 *
	 * @param cdmObjects the inventory class names
	 * @param monitor    a progress monitor, may be null
	 */
	void deleteCDMObjects(String[] cdmObjects, IProgressMonitor monitor);

	/**
	 * @return the inventory classes that clearing the inventory data removes (comma separated)
	 */
	String getClearInventoryDataObjects() throws ModelApiException;

	/**
	 * Starts the job "Clear Inventory Data", which removes all objects of the classes
	 * {@link #getClearInventoryDataObjects()} names; it is listed by
	 * {@link #getTaddmRunningJobs()} while it runs.
	 *
	 * @param initiator the user who asks for it
	 */
	void clearInventoryData(String initiator) throws ModelApiException;

	// ------------------------------------------------------------------ maintenance

	/**
	 * Starts a job that compacts the database of the model store.
	 *
	 * @param initiator the user who asks for it
	 */
	void reorgDB(String initiator) throws ModelApiException;

	/**
	 * Starts a job that updates the statistics of the database of the model store.
	 *
	 * @param initiator the user who asks for it
	 */
	void runstatsDB(String initiator) throws ModelApiException;

	/**
	 * @param reorgAll true to reorganise all tables, false for those that need it
	 */
	void performDBMaintenance(boolean reorgAll) throws ModelApiException;

	/**
	 * Restarts the discovery engine.
	 */
	void performEngineRestart() throws ModelApiException;

	/**
	 * @return true while a restart of the discovery engine is in progress
	 */
	boolean isEngineRestartInProgress() throws ModelApiException;

	/**
	 * @return how often a failed transmission to the discovery server is retried
	 */
	int getTransmissionRetryCount() throws ModelApiException;

	/**
	 * @return how long to wait between transmission retries, in seconds
	 */
	int getTransmissionRetryWaittime() throws ModelApiException;

	/**
	 * @param monitor a progress monitor, may be null
	 * @return the status of the model store and of the discovery server
	 */
	IStatus getStatus(IProgressMonitor monitor);
}
