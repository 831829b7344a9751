/*
 * Exposes the model API to UI code as an ordinary IModelApi object. It does this by tracking the
 * registered service with an OSGi ServiceTracker and handing each call to whichever service the
 * tracker holds at that moment. Nearly every method calls getReal, passes its arguments through
 * unchanged, returns the service's result and lets its exceptions propagate. The tracker starts
 * closed, so a caller has to open() it before the first forwarded call and should close() it when
 * done. While it is closed, or when no service is registered, getReal throws NullPointerException
 * instead of forwarding. A few methods answer locally without contacting the service.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.collection.ICollectionProxy;
import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.model.Anchor;
import com.ibm.servicestation.model.DiscoveryProfile;
import com.ibm.servicestation.model.DiscoveryRun;
import com.ibm.servicestation.model.DiscoverySensor;
import com.ibm.servicestation.model.DiscoverySensorLog;
import com.ibm.servicestation.model.Gateway;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.model.InventoryCleanupArchive;
import com.ibm.servicestation.model.InventoryObject;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.model.ResultsProperties;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.model.SensorTimeout;
import com.ibm.servicestation.web.ui.Activator;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Forwards IModelApi calls to the model API service registered with the framework.
 */
public class ModelApiHelper extends ServiceTracker<IModelApi, IModelApi> implements IModelApi, IModelApiConstants {

    static final String COPYRIGHT = "Acme Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n"
            + "(C) Copyright Acme Inc. 2011, 2022";

    private String result;

    /**
     * Tracks services registered under the IModelApi interface name in the bundle context held by
     * Activator. The null customizer means the tracker keeps the service objects themselves.
     * Creating the helper does not start tracking; that only begins once open() is called on it.
     */
    public ModelApiHelper() {
        super(Activator.context, IModelApi.class.getName(), null);
    }

    /**
     * Access entries, scope elements and scope sets are created, imported and pruned by the
     * service. Each of these methods passes its arguments through unchanged and returns nothing,
     * so success shows only as the absence of ModelApiException.
     */
    @Override
    public void addAccessEntry(AccessEntry ae) throws ModelApiException {
        getReal().addAccessEntry(ae);
    }

    /**
     * The UserThread variants forward to the same-named service method, so whatever separates them
     * from the plain methods is decided by the service, not here.
     */
    @Override
    public void addAccessEntryUserThread(AccessEntry ae) throws ModelApiException {
        getReal().addAccessEntryUserThread(ae);
    }

    /**
     * The exclusions list reaches the service exactly as given; a null or empty list is not
     * checked here.
     */
    @Override
    public void addScopeElement(String ssPid, ScopeElement se, List<ScopeElement> exclusions) throws ModelApiException {
        getReal().addScopeElement(ssPid, se, exclusions);
    }

    @Override
    public void addScopeElementUserThread(String ssPid, ScopeElement se, List<ScopeElement> exclusions)
            throws ModelApiException {
        getReal().addScopeElementUserThread(ssPid, se, exclusions);
    }

    @Override
    public boolean deleteAccessEntryUserThread(AccessEntry entry) throws ModelApiException {
        return getReal().deleteAccessEntryUserThread(entry);
    }

    @Override
    public void importScopeElements(String scopesetPid, List<ScopeElement> elements) throws ModelApiException {
        getReal().importScopeElements(scopesetPid, elements);
    }

    @Override
    public void importScopeElementsAppend(String scopesetPid, List<ScopeElement> elements) throws ModelApiException {
        getReal().importScopeElementsAppend(scopesetPid, elements);
    }

    @Override
    public void importScopeElementsAppendUserThread(String scopesetPid, List<ScopeElement> elements)
            throws ModelApiException {
        getReal().importScopeElementsAppendUserThread(scopesetPid, elements);
    }

    @Override
    public void pruneScopeElements(String scopesetPid) throws ModelApiException {
        getReal().pruneScopeElements(scopesetPid);
    }

    @Override
    public void pruneScopeElementsUserThread(String scopesetPid) throws ModelApiException {
        getReal().pruneScopeElementsUserThread(scopesetPid);
    }

    /**
     * Returns the ScopeSet the service creates for the name; no check on empty or duplicate names
     * happens in this class.
     */
    @Override
    public ScopeSet addScopeSet(String name) throws ModelApiException {
        return getReal().addScopeSet(name);
    }

    /**
     * The boolean results of the delete methods come straight from the service; this class adds no
     * meaning to true or false.
     */
    @Override
    public boolean deleteAccessEntry(AccessEntry ae) throws ModelApiException {
        return getReal().deleteAccessEntry(ae);
    }

    @Override
    public boolean deleteScopeElement(ScopeElement se) throws ModelApiException {
        return getReal().deleteScopeElement(se);
    }

    @Override
    public boolean deleteScopeSet(ScopeSet ss) throws ModelApiException {
        return getReal().deleteScopeSet(ss);
    }

    /**
     * Not forwarded. It throws UnsupportedOperationException before any service lookup, so it
     * fails even while the model API is tracked, and the monitor, proxy and output path are
     * ignored.
     */
    public void exportInventory(IProgressMonitor monitor, ICollectionProxy proxy, File outputPath) throws ModelApiException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<AccessEntry> getAccessEntries() throws ModelApiException {
        return getReal().getAccessEntries();
    }

    @Override
    public List<AccessEntry> getAccessEntriesUserThread() throws ModelApiException {
        return getReal().getAccessEntriesUserThread();
    }

    @Override
    public AccessEntry getAccessEntry(String pid) throws ModelApiException {
        return getReal().getAccessEntry(pid);
    }

    @Override
    public AccessEntry getAccessEntry(String credentialClass, String credentialKey) throws ModelApiException {
        return getReal().getAccessEntry(credentialClass, credentialKey);
    }

    @Override
    public DiscoveryRun getDiscoveryRun(String runId) throws ModelApiException {
        return getReal().getDiscoveryRun(runId);
    }

    /**
     * Progress monitors and ResultsProperties criteria are handed to the service untouched, so
     * paging, filtering and cancellation depend entirely on the service implementation.
     */
    @Override
    public List<DiscoveryRun> getDiscoveryRuns(IProgressMonitor progress, ResultsProperties criteria)
            throws ModelApiException {
        return getReal().getDiscoveryRuns(progress, criteria);
    }

    @Override
    public List<DiscoverySensorLog> getDiscoveryRunSensorLogs(IProgressMonitor progress, String runId,
            ResultsProperties criteria) throws ModelApiException {
        return getReal().getDiscoveryRunSensorLogs(progress, runId, criteria);
    }

    @Override
    public String getDiscoveryRunSensorLogText(String id) throws ModelApiException {
        return getReal().getDiscoveryRunSensorLogText(id);
    }

    @Override
    public int getDiscoveryStatus() throws ModelApiException {
        return getReal().getDiscoveryStatus();
    }

    @Override
    public List<Object> getInventoryCounts(IProgressMonitor progress, List<String> definitions) throws ModelApiException {
        return getReal().getInventoryCounts(progress, definitions);
    }

    @Override
    public List<String> getInventoryDatasetNames(IProgressMonitor progress) throws ModelApiException {
        return getReal().getInventoryDatasetNames(progress);
    }

    @Override
    public InventoryObject getInventoryObject(IProgressMonitor progress, String id, ResultsProperties criteria)
            throws ModelApiException {
        return getReal().getInventoryObject(progress, id, criteria);
    }

    @Override
    public List<InventoryObject> getInventoryObjects(IProgressMonitor progress, String definition,
            ResultsProperties criteria) throws ModelApiException {
        return getReal().getInventoryObjects(progress, definition, criteria);
    }

    @Override
    public InventoryCleanupArchive getInventoryCleanupArchive(String id) throws ModelApiException {
        return getReal().getInventoryCleanupArchive(id);
    }

    @Override
    public List<InventoryCleanupArchive> getInventoryCleanupArchives(IProgressMonitor progress,
            ResultsProperties criteria) throws ModelApiException {
        return getReal().getInventoryCleanupArchives(progress, criteria);
    }

    @Override
    public List<DiscoveryProfile> getProfiles(boolean includeInactive) throws ModelApiException {
        return getReal().getProfiles(includeInactive);
    }

    /**
     * Resolves the service on every call rather than caching it, so each forwarded call reaches
     * whichever service the tracker holds now. If that service goes away and another is
     * registered, later calls follow the new one without recreating the helper. When several are
     * tracked, ServiceTracker returns the one with the highest service ranking.
     */
    private IModelApi getReal() {
        IModelApi api = getService();
        // getService yields null while the tracker is not open or no IModelApi is registered.
        // Failing here with a named message makes the cause visible instead of a bare
        // NullPointerException on the forwarded call.
        if (api == null) {
            throw new NullPointerException("Model API not found");
        }

        return api;
    }

    public String getResult() {
        return result;
    }

    @Override
    public ScopeElement getScopeElement(String scopeId) throws ModelApiException {
        return getReal().getScopeElement(scopeId);
    }

    @Override
    public ScopeSet getScopeSet(String scopesetId) throws ModelApiException {
        return getReal().getScopeSet(scopesetId);
    }

    @Override
    public ScopeSet getScopeSetUserThread(String scopesetId) throws ModelApiException {
        return getReal().getScopeSetUserThread(scopesetId);
    }

    @Override
    public List<ScopeSet> getScopeSets(boolean includeInactive) throws ModelApiException {
        return getReal().getScopeSets(includeInactive);
    }

    @Override
    public List<ScopeSet> getScopeSetsUserThread(boolean includeInactive) throws ModelApiException {
        return getReal().getScopeSetsUserThread(includeInactive);
    }

    /**
     * The JSON text is the service's output and is returned without parsing or validation.
     */
    @Override
    public String getJsonScopeSetList() throws ModelApiException {
        return getReal().getJsonScopeSetList();
    }

    @Override
    public List<DiscoverySensor> getSensors() throws ModelApiException {
        return getReal().getSensors();
    }

    @Override
    public List<SensorTimeout> getSensorTimeouts() throws ModelApiException {
        return getReal().getSensorTimeouts();
    }

    @Override
    public String getLastTimeModifiedSetting() throws ModelApiException {
        return getReal().getLastTimeModifiedSetting();
    }

    /**
     * Declares no checked exception, yet still throws NullPointerException through getReal when
     * the model API is not tracked; the same holds for deleteCDMObjects,
     * deleteCDMObjectsExceedingAge and getTaddmRunningJobs.
     */
    @Override
    public IStatus getStatus(IProgressMonitor monitor) {
        return getReal().getStatus(monitor);
    }

    /**
     * Like exportInventory, it throws UnsupportedOperationException without consulting the
     * service, so a discovery cannot be started through this helper.
     */
    public DiscoveryRun startDiscovery(String runDefinition, List<Object> scopeElementsOrScopeSets, String profile)
            throws ModelApiException {
        throw new UnsupportedOperationException();
    }

    /**
     * Declares Exception rather than ModelApiException, so callers must handle whatever checked
     * exception the service's version throws.
     */
    @Override
    public boolean updateAccessEntry(AccessEntry entry) throws Exception {
        return getReal().updateAccessEntry(entry);

    }

    public boolean updateAccessEntryUserThread(AccessEntry entry) throws Exception {
        return getReal().updateAccessEntry(entry);

    }

    @Override
    public boolean toggleScopeSetStatus(String nameOrPid, String scopeSetPid, boolean activeStatus) throws ModelApiException {
        return getReal().toggleScopeSetStatus(nameOrPid, scopeSetPid, activeStatus);
    }

    /**
     * Passes pid as the service's nameOrPid argument and null as scopeSetPid; how a null
     * scopeSetPid is resolved is left to the service.
     */
    public boolean toggleScopeSetStatusUserThread(String pid, boolean activeStatus) throws ModelApiException {
        return getReal().toggleScopeSetStatus(pid, null, activeStatus);
    }

    /**
     * The timeout stays a String; no parsing or range check happens before the service sees it.
     */
    @Override
    public void updateSensorTimeout(String sensorName, String timeout) throws ModelApiException {
        getReal().updateSensorTimeout(sensorName, timeout);
    }

    @Override
    public boolean deleteDiscoveryRun(String runPid, boolean recursive) throws ModelApiException {
        return getReal().deleteDiscoveryRun(runPid, recursive);
    }

    /**
     * The maintenance calls that follow (reorganisation, engine restart, inventory clearing,
     * runstats) run in the service. Each returns once the service call returns, and the
     * inventoryClasses strings are passed on without splitting or checking.
     */
    @Override
    public void performDBMaintenance(boolean reorgAll) throws ModelApiException {
        getReal().performDBMaintenance(reorgAll);
    }

    @Override
    public void performEngineRestart() throws ModelApiException {
        getReal().performEngineRestart();
    }

    @Override
    public boolean isEngineRestartInProgress() throws ModelApiException {
        return getReal().isEngineRestartInProgress();
    }

    @Override
    public void clearInventoryData(String inventoryClasses) throws ModelApiException {
        getReal().clearInventoryData(inventoryClasses);
    }

    @Override
    public void runstatsDB(String inventoryClasses) throws ModelApiException {
        getReal().runstatsDB(inventoryClasses);
    }

    @Override
    public void reorgDB(String inventoryClasses) throws ModelApiException {
        getReal().reorgDB(inventoryClasses);
    }

    /**
     * Throws UnsupportedOperationException without a service lookup, so a run cannot be aborted
     * through this helper.
     */
    public void abortDiscovery(String runId) throws ModelApiException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ScopeElement getScopeElementUserThread(String pid) throws ModelApiException {
        return getReal().getScopeElementUserThread(pid);
    }

    @Override
    public void updateScopeElement(String ssPid, ScopeElement se, List<ScopeElement> exclusions) throws ModelApiException {
        getReal().updateScopeElement(ssPid, se, exclusions);
    }

    @Override
    public void moveScopes(List<String> scopeElementPids, String sourceScopeSetPid, String targetScopeSetPid)
            throws ModelApiException {
        getReal().moveScopes(scopeElementPids, sourceScopeSetPid, targetScopeSetPid);
    }

    /**
     * retentionDays and the object names reach the service unchecked, so zero, negative or empty
     * inputs are interpreted there.
     */
    @Override
    public void deleteCDMObjectsExceedingAge(int retentionDays, String[] cdmObjects, IProgressMonitor monitor) {
        getReal().deleteCDMObjectsExceedingAge(retentionDays, cdmObjects, monitor);
    }

    public boolean deleteDiscoveryProfile(String profileId) throws ModelApiException {
        return false;
    }

    @Override
    public List<DiscoveryProfile> getProfilesUserThread(boolean includeInactive) throws ModelApiException {
        return getReal().getProfilesUserThread(includeInactive);
    }

    @Override
    public boolean isComputerSystem(String instanceName) throws ModelApiException {
        return getReal().isComputerSystem(instanceName);
    }

    /**
     * The retry count and wait time are read from the service on every call; nothing is cached
     * here.
     */
    @Override
    public int getTransmissionRetryCount() throws ModelApiException {
        return getReal().getTransmissionRetryCount();
    }

    @Override
    public int getTransmissionRetryWaittime() throws ModelApiException {
        return getReal().getTransmissionRetryWaittime();
    }

    @Override
    public int getScopeSetLimit() throws ModelApiException {
        return getReal().getScopeSetLimit();
    }

    @Override
    public String getInventoryCleanUpObjects() throws ModelApiException {
        return getReal().getInventoryCleanUpObjects();
    }

    @Override
    public void updateLastModifiedTimeSetting(String lastTimeModified, String cdmClasses) throws ModelApiException {
        getReal().updateLastModifiedTimeSetting(lastTimeModified, cdmClasses);
    }

    @Override
    public void deleteCDMObjects(String[] cdmObjects, IProgressMonitor monitor) {
        getReal().deleteCDMObjects(cdmObjects, monitor);

    }

    @Override
    public String getClearInventoryDataObjects() throws ModelApiException {
        return getReal().getClearInventoryDataObjects();
    }

    /**
     * Returns the service's array of Eclipse Job objects without copying it.
     */
    @Override
    public Job[] getTaddmRunningJobs() {
        return getReal().getTaddmRunningJobs();
    }

    /**
     * Overload with no exclusions list. It calls the service's two-argument form rather than
     * passing null to the three-argument one.
     */
    @Override
    public void addScopeElement(String ssPid, ScopeElement se) throws ModelApiException {
        getReal().addScopeElement(ssPid, se);
    }

    /**
     * Anchors and gateways follow the same pattern as access entries: list all, look one up by its
     * IP address string, add, and update or delete with a boolean result from the service.
     */
    @Override
    public List<Anchor> getAnchors() throws ModelApiException {
        return getReal().getAnchors();
    }

    @Override
    public Anchor getAnchor(String ipAddress) throws ModelApiException {
        return getReal().getAnchor(ipAddress);
    }

    @Override
    public void addAnchor(Anchor anchor) throws ModelApiException {
        getReal().addAnchor(anchor);
    }

    @Override
    public boolean updateAnchor(Anchor anchor) throws ModelApiException {
        return getReal().updateAnchor(anchor);
    }

    @Override
    public boolean deleteAnchor(Anchor anchor) throws ModelApiException {
        return getReal().deleteAnchor(anchor);
    }

    @Override
    public int getAnchorPort() throws ModelApiException {
        return getReal().getAnchorPort();
    }

    /**
     * Takes a boxed Integer, so a null port reaches the service as is, while getAnchorPort returns
     * a primitive int.
     */
    @Override
    public void setAnchorPort(Integer port) throws ModelApiException {
        getReal().setAnchorPort(port);
    }

    @Override
    public List<Gateway> getGateways() throws ModelApiException {
        return getReal().getGateways();
    }

    @Override
    public Gateway getGateway(String ipAddress) throws ModelApiException {
        return getReal().getGateway(ipAddress);
    }

    @Override
    public void addGateway(Gateway gateway) throws ModelApiException {
        getReal().addGateway(gateway);
    }

    @Override
    public boolean updateGateway(Gateway gateway) throws ModelApiException {
        return getReal().updateGateway(gateway);
    }

    @Override
    public boolean deleteGateway(Gateway gateway) throws ModelApiException {
        return getReal().deleteGateway(gateway);
    }
}
