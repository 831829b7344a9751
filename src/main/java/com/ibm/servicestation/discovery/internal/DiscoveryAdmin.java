package com.ibm.servicestation.discovery.internal;

import com.ibm.servicestation.collection.ICollectionAdmin;
import com.ibm.servicestation.discovery.IDiscoveryAdmin;
import com.ibm.servicestation.discovery.IDiscoveryServer;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IDiscoveryRecorder;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

/**
 * Starts discovery jobs: each job asks the discovery server to discover the addresses of scope
 * sets or of one scope element and records the run, its sensor logs and the objects found in the
 * model store. The jobs run one after the other, in the order they were started.
 * <p>
 * The callers pass, as the first two arguments of every start method, the user who asks for the
 * discovery and the name shown for the run (the scope set's or element's display name, the
 * schedule's name).
 */
public class DiscoveryAdmin implements IDiscoveryAdmin {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/** What a schedule names instead of scope set PIDs to ask for a full discovery. */
	static final String FULL_DISCOVERY = "Full Discovery"; //$NON-NLS-1$

	/**
	 * Volatile because the component runtime binds and unbinds these on threads other than the
	 * callers'. Readers copy a field once before testing it.
	 */
	private volatile IModelApi api;
	private volatile IDiscoveryRecorder recorder;
	private volatile IDiscoveryServer server;
	private volatile BundleContext context;

	protected void activate(ComponentContext ctx) {
		context = ctx.getBundleContext();
	}

	protected void deactivate(ComponentContext ctx) {
		// Cancels queued and running discovery jobs, as they call back into this component.
		Job.getJobManager().cancel(DiscoveryJob.FAMILY);
		context = null;
	}

	protected void setApi(IModelApi api) {
		this.api = api;
	}

	protected void unsetApi(IModelApi api) {
		// Clears the field only for the instance being unbound. A replacement bound before the old
		// one is unbound stays in place.
		if (this.api == api) {
			this.api = null;
		}
	}

	protected void setRecorder(IDiscoveryRecorder recorder) {
		this.recorder = recorder;
	}

	protected void unsetRecorder(IDiscoveryRecorder recorder) {
		if (this.recorder == recorder) {
			this.recorder = null;
		}
	}

	protected void setServer(IDiscoveryServer server) {
		this.server = server;
	}

	protected void unsetServer(IDiscoveryServer server) {
		if (this.server == server) {
			this.server = null;
		}
	}

	@Override
	public Job[] getDiscoveryJobs() {
		return Job.getJobManager().find(DiscoveryJob.FAMILY);
	}

	/**
	 * Discovers one scope element with the default profile.
	 */
	@Override
	public Job startDiscoveryJob(String initiator, String name, ScopeElement element) {
		DiscoveryJob job = newJob(initiator, name, DiscoveryJob.RUN_TYPE_USER);
		job.addScopeElement(element);
		return schedule(job);
	}

	/**
	 * Discovers the elements of one scope set with the default profile.
	 */
	@Override
	public Job startDiscoveryJob(String initiator, String name, ScopeSet set) {
		DiscoveryJob job = newJob(initiator, name, DiscoveryJob.RUN_TYPE_USER);
		// No enabled check or dynamic handling here. The set runs with the default profile
		// whatever its name.
		job.addScopeSetPids(Collections.singletonList(set.getPid()));
		return schedule(job);
	}

	@Override
	public Job startFullDiscoveryJob(String initiator) {
		return startFullDiscoveryJob(initiator, false);
	}

	/**
	 * Discovers all enabled scope sets: the general ones with the default profile, then each
	 * HMC and VMware dynamic scope set with its own profiles.
	 *
	 * @throws IllegalStateException when no enabled scope set has any element
	 */
	@Override
	public Job startFullDiscoveryJob(String initiator, boolean triggerFullCollectionJob) {
		DiscoveryJob job = newJob(initiator, FULL_DISCOVERY, DiscoveryJob.RUN_TYPE_USER);
		// When no scope set qualifies, the exception is thrown before scheduling, so the built job
		// never runs.
		job.addFullDiscovery(requireScopeSets());
		job.setTriggerFullCollection(triggerFullCollectionJob);
		return schedule(job);
	}

	/**
	 * Runs the discovery of a schedule.
	 *
	 * @param initiator    the user or component that starts it
	 * @param scheduleName the name of the schedule, shown for the run
	 * @param scopeSetPids the PIDs of the scope sets to discover, comma separated, or "Full
	 *                     Discovery"
	 * @throws IllegalStateException when none of the scope sets is enabled and has elements
	 */
	@Override
	public Job startScheduledDiscoveryJob(String initiator, String scheduleName, String scopeSetPids) {
		DiscoveryJob job = newJob(initiator, scheduleName, DiscoveryJob.RUN_TYPE_SCHEDULED);
		List<ScopeSet> all = requireScopeSets();
		// Null, or "Full Discovery" in any letter case with surrounding spaces, means a full
		// discovery.
		if (scopeSetPids == null || FULL_DISCOVERY.equalsIgnoreCase(scopeSetPids.trim())) {
			job.addFullDiscovery(all);
		} else {
			List<String> pids = new ArrayList<>();
			// For example, " a, b,,c " gives [a, b, c].
			for (String pid : scopeSetPids.split(",")) { //$NON-NLS-1$
				if (!pid.trim().isEmpty()) {
					pids.add(pid.trim());
				}
			}
			List<ScopeSet> selected = new ArrayList<>();
			for (ScopeSet set : all) {
				// Only enabled sets with elements can match. Unknown, disabled or empty PIDs are
				// dropped silently, and the selection follows the order of the model's list, not
				// of the string.
				if (pids.contains(set.getPid())) {
					selected.add(set);
				}
			}
			if (selected.isEmpty()) {
				throw new IllegalStateException("None of the scope sets of schedule " + scheduleName + " is enabled and has scopes"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Goes through addFullDiscovery, so a dynamic set named here still gets its dynamic
			// discovery and partitions.
			job.addFullDiscovery(selected);
		}
		return schedule(job);
	}

	@Override
	public Job startHMCDiscoveryJob(String initiator, String name, List<ScopeSet> scopeSet) {
		DiscoveryJob job = newJob(initiator, name, DiscoveryJob.RUN_TYPE_USER);
		// With no element, the management scope sets in the list are what gets discovered.
		job.addDynamic(DynamicKind.HMC, null, scopeSet);
		return schedule(job);
	}

	@Override
	public Job startHMCDiscoveryJob(String initiator, String name, ScopeElement hmcScopeElement, List<ScopeSet> scopeSet) {
		DiscoveryJob job = newJob(initiator, name, DiscoveryJob.RUN_TYPE_USER);
		job.addDynamic(DynamicKind.HMC, hmcScopeElement, scopeSet);
		return schedule(job);
	}

	@Override
	public Job startVMwareDiscoveryJob(String initiator, String name, List<ScopeSet> scopeSetList) {
		DiscoveryJob job = newJob(initiator, name, DiscoveryJob.RUN_TYPE_USER);
		job.addDynamic(DynamicKind.VMWARE, null, scopeSetList);
		return schedule(job);
	}

	@Override
	public Job startVMwareDiscoveryJob(String initiator, String name, ScopeElement vmwareScopeElement,
			List<ScopeSet> virtualMachineScopeSetList) {
		DiscoveryJob job = newJob(initiator, name, DiscoveryJob.RUN_TYPE_USER);
		job.addDynamic(DynamicKind.VMWARE, vmwareScopeElement, virtualMachineScopeSetList);
		return schedule(job);
	}

	private DiscoveryJob newJob(String initiator, String name, String runType) {
		IModelApi model = api;
		IDiscoveryRecorder rec = recorder;
		// The job keeps these instances, so a later unbind does not change a job already queued.
		if (model == null || rec == null) {
			throw new IllegalStateException("The model store is not available"); //$NON-NLS-1$
		}
		return new DiscoveryJob(this, model, rec, initiator, name, runType);
	}

	private Job schedule(DiscoveryJob job) {
		logger.info("Discovery started by " + job.getInitiator() + ": " + job.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		job.schedule();
		return job;
	}

	/**
	 * @return the enabled scope sets with their elements; those without elements left out
	 * @throws IllegalStateException when there is none
	 */
	private List<ScopeSet> requireScopeSets() {
		IModelApi model = api;
		if (model == null) {
			throw new IllegalStateException("The model store is not available"); //$NON-NLS-1$
		}
		List<ScopeSet> sets = new ArrayList<>();
		try {
			for (ScopeSet set : model.getScopeSets(true)) {
				// Only a null element list excludes a set. An empty list is kept.
				if (set.isEnabled() && set.getScopeElements() != null) {
					sets.add(set);
				}
			}
		} catch (ModelApiException e) {
			throw new IllegalStateException("Cannot read the scope sets", e); //$NON-NLS-1$
		}
		if (sets.isEmpty()) {
			throw new IllegalStateException("No discovery scopes are defined"); //$NON-NLS-1$
		}
		return sets;
	}

	/**
	 * @return the discovery server, or null when none is registered
	 */
	IDiscoveryServer getServer() {
		// Read when each run starts, so a server registered after the job was queued is still
		// used.
		return server;
	}

	/**
	 * Starts a full data collection after a discovery; logged when no collection service runs.
	 */
	void startFullCollection(String initiator) {
		BundleContext bc = context;
		// A null context means the component is deactivated, which is handled like a missing
		// service.
		ServiceReference<ICollectionAdmin> ref = (bc == null) ? null : bc.getServiceReference(ICollectionAdmin.class);
		if (ref == null) {
			logger.warn("No collection service: the full collection after the discovery is not started"); //$NON-NLS-1$
			return;
		}
		// getService may return null when the service went away after the lookup. ungetService in
		// finally balances the get either way.
		ICollectionAdmin collection = bc.getService(ref);
		try {
			if (collection != null) {
				collection.startFullCollectionJob(initiator);
			}
		} finally {
			bc.ungetService(ref);
		}
	}

	/**
	 * The kinds of dynamic scope sets: a management server whose managed systems fill the
	 * partition (virtual machine) scope sets.
	 */
	enum DynamicKind {

		/**
		 * Example: management set "lab_HMCCrt_" with partition sets "lab_AIX_HMCCrt_",
		 * "lab_LINUX_HMCCrt_" and "lab_VIOS_HMCCrt_".
		 */
		HMC("_HMCCrt_", "TSA HMC Dynamic Discovery", new String[][] { //$NON-NLS-1$ //$NON-NLS-2$
				{ "aix", "_AIX_HMCCrt_", "TSA HMC Dynamic Discovery AIX LPAR" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				{ "linux", "_LINUX_HMCCrt_", "TSA HMC Dynamic Discovery Linux LPAR" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				{ "vios", "_VIOS_HMCCrt_", "TSA HMC Dynamic Discovery VIOS LPAR" } }), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		VMWARE("_VmwareCrt_", "TSA VMware Dynamic Discovery", new String[][] { //$NON-NLS-1$ //$NON-NLS-2$
				{ "linux", "_LINUX_VmwareCrt_", "TSA VMware Dynamic Discovery Linux VM" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				{ "windows", "_WINDOWS_VmwareCrt_", "TSA VMware Dynamic Discovery Windows VM" } }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		/** Suffix of the names of the management server's scope sets. */
		final String token;

		/** Profile of the management server's discovery. */
		final String profile;

		/** Per managed kind: the kind, the suffix of its scope set's name, its profile. */
		final String[][] partitions;

		DynamicKind(String token, String profile, String[][] partitions) {
			this.token = token;
			this.profile = profile;
			this.partitions = partitions;
		}

		/**
		 * @return the row of {@link #partitions} whose suffix ends the name, or null
		 */
		String[] partitionOf(String scopeSetName) {
			for (String[] partition : partitions) {
				// Partition suffixes also end with the kind's token, so of() returns the kind for
				// partition sets too. This method tells the two apart.
				if (scopeSetName != null && scopeSetName.endsWith(partition[1])) {
					return partition;
				}
			}
			return null;
		}

		/**
		 * @return the kind a scope set name belongs to (management set or partition set), or
		 *         null for a general scope set
		 */
		static DynamicKind of(String scopeSetName) {
			for (DynamicKind kind : values()) {
				if (scopeSetName != null && scopeSetName.endsWith(kind.token)) {
					return kind;
				}
			}
			return null;
		}
	}
}
