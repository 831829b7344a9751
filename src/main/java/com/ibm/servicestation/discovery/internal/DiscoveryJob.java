package com.ibm.servicestation.discovery.internal;

import com.ibm.servicestation.discovery.IDiscoveryServer;
import com.ibm.servicestation.discovery.IDiscoveryServer.Endpoint;
import com.ibm.servicestation.discovery.IDiscoveryServer.SensorLog;
import com.ibm.servicestation.discovery.IDiscoveryServer.Target;
import com.ibm.servicestation.discovery.internal.DiscoveryAdmin.DynamicKind;
import com.ibm.servicestation.jobs.IJobConstants;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.AddressSet;
import com.ibm.servicestation.model.DiscoveryProfile;
import com.ibm.servicestation.model.DiscoveryRun;
import com.ibm.servicestation.model.IDiscoveryRecorder;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.InventoryObject;
import com.ibm.servicestation.model.IpAddressScope;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;

/**
 * One discovery asked for by a user or a schedule: one or more runs of the discovery server,
 * each over the addresses of some scope sets (or one scope element) with one profile, recorded
 * in the model store.
 */
final class DiscoveryJob extends Job {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/** Family of the discovery jobs. */
	static final Object FAMILY = DiscoveryJob.class;

	/** Run type of a discovery a user started. */
	static final String RUN_TYPE_USER = "user"; //$NON-NLS-1$

	/** Run type of a discovery a schedule started. */
	static final String RUN_TYPE_SCHEDULED = "scheduled"; //$NON-NLS-1$

	/** Profile of general discoveries. */
	static final String DEFAULT_PROFILE = "TSA Discovery"; //$NON-NLS-1$

	/** Inventory class of an address that answered but was not identified. */
	static final String UNKNOWN_IP_CLASS = "UnknownIpAddress"; //$NON-NLS-1$

	/** The most addresses one run discovers; the rest of the scope is left out and logged. */
	static final int MAX_TARGETS = 65536;

	private static final String PLUGIN_ID = "com.ibm.servicestation.discovery"; //$NON-NLS-1$

	/** The discovery engine runs one discovery at a time. */
	private static final ISchedulingRule ENGINE = new ISchedulingRule() {
		@Override
		public boolean contains(ISchedulingRule rule) {
			return rule == this;
		}

		@Override
		public boolean isConflicting(ISchedulingRule rule) {
			return rule == this;
		}
	};

	/**
	 * One run of the plan.
	 */
	private static final class Step {
		String profile;
		String displayName;
		ScopeElement element;
		final List<String> scopeSetPids = new ArrayList<>();
		DynamicKind kind;
		final List<String> partitionSetPids = new ArrayList<>();
	}

	private final DiscoveryAdmin admin;
	private final IModelApi api;
	private final IDiscoveryRecorder recorder;
	private final String initiator;
	private final String runName;
	private final String runType;
	private final List<Step> steps = new ArrayList<>();
	private boolean triggerFullCollection;

	DiscoveryJob(DiscoveryAdmin admin, IModelApi api, IDiscoveryRecorder recorder, String initiator, String runName, String runType) {
		super("Discovery: " + runName); //$NON-NLS-1$
		this.admin = admin;
		this.api = api;
		this.recorder = recorder;
		this.initiator = initiator;
		this.runName = runName;
		this.runType = runType;
		setRule(ENGINE);
		setUser(true);
		// Gives each job a unique ID under the shared job-ID property.
		setProperty(IJobConstants.JOB_ID_QN, UUID.randomUUID().toString());
	}

	String getInitiator() {
		return initiator;
	}

	void setTriggerFullCollection(boolean triggerFullCollection) {
		this.triggerFullCollection = triggerFullCollection;
	}

	/**
	 * Plans the discovery of one scope element with the default profile.
	 */
	void addScopeElement(ScopeElement element) {
		Step step = new Step();
		step.profile = DEFAULT_PROFILE;
		step.displayName = runName;
		step.element = element;
		steps.add(step);
	}

	/**
	 * Plans the discovery of scope sets with the default profile.
	 */
	void addScopeSetPids(List<String> pids) {
		Step step = new Step();
		step.profile = DEFAULT_PROFILE;
		step.displayName = runName;
		step.scopeSetPids.addAll(pids);
		steps.add(step);
	}

	/**
	 * Plans the discovery of scope sets: the general ones in one run with the default profile,
	 * each management server's set with its partition sets (found among all sets by the base
	 * name) as a dynamic discovery. Partition sets on their own are discovered through their
	 * management server only.
	 */
	void addFullDiscovery(List<ScopeSet> sets) {
		List<String> general = new ArrayList<>();
		for (ScopeSet set : sets) {
			DynamicKind kind = DynamicKind.of(set.getName());
			if (kind == null) {
				general.add(set.getPid());
			} else if (kind.partitionOf(set.getName()) == null) {
				// For example, "lab_HMCCrt_" gives base "lab", and only "lab_AIX_HMCCrt_" and the
				// like match exactly.
				String base = set.getName().substring(0, set.getName().length() - kind.token.length());
				List<ScopeSet> group = new ArrayList<>();
				group.add(set);
				try {
					// Partitions are searched in the model's list, not in the sets passed in. If
					// that lookup fails, the dynamic step runs with the management set alone.
					for (ScopeSet other : api.getScopeSets(false)) {
						String[] partition = kind.partitionOf(other.getName());
						if (partition != null && other.getName().equals(base + partition[1])) {
							group.add(other);
						}
					}
				} catch (ModelApiException e) {
					logger.warn("Cannot find the partition scope sets of " + set.getName(), e); //$NON-NLS-1$
				}
				addDynamic(kind, null, group, base);
			}
		}
		if (!general.isEmpty()) {
			Step step = new Step();
			step.profile = DEFAULT_PROFILE;
			step.displayName = runName;
			step.scopeSetPids.addAll(general);
			// The general run goes first, although it is added after the dynamic ones.
			steps.add(0, step);
		}
	}

	/**
	 * Plans a dynamic discovery: the management server (the element, or the management scope
	 * sets of the list), then the partition sets of the list, refilled with the systems the
	 * server manages.
	 */
	void addDynamic(DynamicKind kind, ScopeElement element, List<ScopeSet> sets) {
		addDynamic(kind, element, sets, runName);
	}

	private void addDynamic(DynamicKind kind, ScopeElement element, List<ScopeSet> sets, String name) {
		Step step = new Step();
		step.kind = kind;
		step.profile = kind.profile;
		step.displayName = name;
		step.element = element;
		for (ScopeSet set : (sets == null) ? Collections.<ScopeSet>emptyList() : sets) {
			if (kind.partitionOf(set.getName()) != null) {
				step.partitionSetPids.add(set.getPid());
			} else if (element == null) {
				step.scopeSetPids.add(set.getPid());
			}
		}
		steps.add(step);
	}

	@Override
	public boolean belongsTo(Object family) {
		// Cancelling either family, this one or the server's, also cancels these jobs.
		return FAMILY == family || IDiscoveryServer.JOB_FAMILY.equals(family);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		boolean allNormal = true;
		try {
			for (Step step : steps) {
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				// The non-short-circuit &= keeps later steps running after a step with failed
				// runs.
				allNormal &= runStep(step, monitor);
			}
		} catch (OperationCanceledException e) {
			return Status.CANCEL_STATUS;
		} catch (ModelApiException | RuntimeException e) {
			logger.error("Discovery failed: " + runName, e); //$NON-NLS-1$
			return new Status(IStatus.ERROR, PLUGIN_ID, "Discovery failed: " + runName, e); //$NON-NLS-1$
		}
		// A cancel that arrives after the last step still yields CANCEL and starts no collection.
		if (monitor.isCanceled()) {
			return Status.CANCEL_STATUS;
		}
		if (triggerFullCollection && allNormal) {
			admin.startFullCollection(initiator);
		}
		return allNormal ? Status.OK_STATUS : new Status(IStatus.WARNING, PLUGIN_ID, "Discovery ended with failed runs: " + runName); //$NON-NLS-1$
	}

	/**
	 * @return true when every run of the step ended normally
	 */
	private boolean runStep(Step step, IProgressMonitor monitor) throws ModelApiException {
		// Maps each address to the PID of the first scope set that named it. putIfAbsent keeps
		// first-come order and drops duplicates.
		Map<String, String> targets = new LinkedHashMap<>();
		if (step.element != null) {
			addTargets(targets, AddressSet.of(step.element), step.element.getScopeSetPid());
		}
		for (String pid : step.scopeSetPids) {
			ScopeSet set = api.getScopeSet(pid);
			if (set != null && set.getScopeElements() != null) {
				addTargets(targets, AddressSet.of(set.getScopeElements()), set.getPid());
			}
		}
		List<Endpoint> found = new ArrayList<>();
		boolean normal = discover(step.displayName, step.profile, targets, found, monitor);
		if (step.kind == null) {
			return normal;
		}
		for (String pid : step.partitionSetPids) {
			ScopeSet set = api.getScopeSet(pid);
			if (set == null) {
				continue;
			}
			String[] partition = step.kind.partitionOf(set.getName());
			refill(set, partition[0], found);
			// Read again so the refilled elements are discovered. A disabled partition set is
			// refilled but not discovered.
			set = api.getScopeSet(pid);
			if (set.isEnabled() && set.getScopeElements() != null) {
				Map<String, String> partitionTargets = new LinkedHashMap<>();
				addTargets(partitionTargets, AddressSet.of(set.getScopeElements()), set.getPid());
				// For example, "lab aix" with that partition's profile. What partition runs find
				// is not kept.
				normal &= discover(step.displayName + " " + partition[0], partition[2], partitionTargets, new ArrayList<>(), monitor); //$NON-NLS-1$
			}
		}
		return normal;
	}

	/**
	 * Replaces the elements of a partition scope set by the addresses of that kind the
	 * management servers reported; left as it is when no server reported any managed system.
	 */
	private void refill(ScopeSet set, String kind, List<Endpoint> managementServers) throws ModelApiException {
		boolean reported = false;
		// Deduplicates addresses reported by several management servers, keeping the first-seen
		// order.
		Set<String> addresses = new LinkedHashSet<>();
		for (Endpoint endpoint : managementServers) {
			// A server with an empty map counts as not reporting. Once any server reports, a kind
			// with no addresses gets an empty list imported.
			if (!endpoint.getManagedAddresses().isEmpty()) {
				reported = true;
				List<String> managed = endpoint.getManagedAddresses().get(kind);
				if (managed != null) {
					addresses.addAll(managed);
				}
			}
		}
		if (!reported) {
			return;
		}
		List<ScopeElement> elements = new ArrayList<>();
		for (String address : addresses) {
			IpAddressScope element = new IpAddressScope();
			element.setIpAddress(address);
			element.setName(address);
			elements.add(element);
		}
		api.importScopeElements(set.getPid(), elements);
		logger.info("Scope set " + set.getName() + " refilled with " + elements.size() + " managed systems"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static void addTargets(Map<String, String> targets, AddressSet addresses, String scopeSetPid) {
		for (String address : addresses) {
			// The cap covers the step's whole map (element plus all sets): 65536 addresses, the
			// size of a /16. Checked before each add, so duplicates also stop once the map is
			// full.
			if (targets.size() >= MAX_TARGETS) {
				logger.warn("Discovery limited to the first " + MAX_TARGETS + " addresses of its scope"); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			targets.putIfAbsent(address, scopeSetPid);
		}
	}

	/**
	 * One run: recorded as started, handed to the discovery server, its results recorded, and
	 * recorded as ended.
	 *
	 * @param found receives what the server found
	 * @return true when the run ended normally
	 */
	private boolean discover(String displayName, String profileName, Map<String, String> targets, List<Endpoint> found,
			IProgressMonitor monitor) throws ModelApiException {
		IDiscoveryServer server = admin.getServer();
		// The run is recorded even without a server, with a null server ID, so the failure shows
		// in its history.
		DiscoveryRun run = recorder.startRun(displayName, profileName, runType, (server == null) ? null : server.getServerId());
		// Stays FAILED unless the server returns normally or the run is cancelled.
		int termination = DiscoveryRun.TERMINATION_FAILED;
		try {
			if (server == null) {
				logger.error("No discovery server: run " + run.getRunId() + " failed"); //$NON-NLS-1$ //$NON-NLS-2$
				return false;
			}
			List<Target> list = new ArrayList<>(targets.size());
			for (Map.Entry<String, String> target : targets.entrySet()) {
				list.add(new Target(target.getKey(), target.getValue()));
			}
			List<Endpoint> endpoints = server.discover(run.getRunId(), list, api.getAccessEntries(), sensorsOf(profileName), monitor);
			for (Endpoint endpoint : endpoints) {
				record(run.getRunId(), endpoint);
			}
			found.addAll(endpoints);
			// Results are recorded even when cancelled during the call; the run is then marked
			// stopped.
			termination = monitor.isCanceled() ? DiscoveryRun.TERMINATION_STOPPED : DiscoveryRun.TERMINATION_NORMAL;
			logger.info("Discovery run " + run.getRunId() + " (" + displayName + ", " + profileName + ") ended: " + list.size() //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					+ " addresses"); //$NON-NLS-1$
		} catch (OperationCanceledException e) {
			termination = DiscoveryRun.TERMINATION_STOPPED;
			// Rethrown so run() returns CANCEL, while finally still records the run as stopped.
			throw e;
		} catch (Exception e) {
			// Catches ModelApiException from sensorsOf and record too. The run ends FAILED and the
			// next runs still go ahead.
			logger.error("Discovery run " + run.getRunId() + " failed", e); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			recorder.endRun(run.getRunId(), termination);
		}
		return termination == DiscoveryRun.TERMINATION_NORMAL;
	}

	private List<String> sensorsOf(String profileName) throws ModelApiException {
		for (DiscoveryProfile profile : api.getProfiles(true)) {
			if (profile.getName().equals(profileName)) {
				return new ArrayList<>(profile.getEnabledSensors());
			}
		}
		// Caught in discover, which marks the run FAILED.
		throw new ModelApiException("No such discovery profile: " + profileName); //$NON-NLS-1$
	}

	/**
	 * Records the sensor logs of an address and the object found there: the identified system,
	 * or an unknown address when it answered but was not identified.
	 */
	private void record(String runId, Endpoint endpoint) throws ModelApiException {
		String address = endpoint.getTarget().getAddress();
		for (SensorLog log : endpoint.getSensorLogs()) {
			recorder.addSensorLog(runId, log.getSensorName(), address, log.getStatus(), log.getText());
		}
		InventoryObject object = null;
		// A class reported by the server wins. Its name falls back to the address.
		if (endpoint.getClassName() != null) {
			object = new InventoryObject();
			object.setClassName(endpoint.getClassName());
			object.setName((endpoint.getName() != null) ? endpoint.getName() : address);
			object.setProperties(endpoint.getProperties());
		} else if (endpoint.isReached()) {
			object = new InventoryObject();
			object.setClassName(UNKNOWN_IP_CLASS);
			object.setName(address);
			object.getProperties().put("openPorts", endpoint.getOpenPorts().toString()); //$NON-NLS-1$
			if (!endpoint.getTriedCredentials().isEmpty()) {
				object.getProperties().put("triedCredentials", String.join(", ", endpoint.getTriedCredentials())); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if (object != null) {
			// Set last, so it overrides a property of the same name from the server.
			object.getProperties().put(IDiscoveryRecorder.CONTEXT_IP, address);
			recorder.recordInventoryObject(object);
		}
	}
}
