package com.ibm.servicestation.discovery;

import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;

import java.util.List;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Service that runs discovery. Every start method schedules an Eclipse job and returns it; the
 * job records its discovery runs in the model store. As the callers use them, the first argument
 * of each start method names who asks for the discovery (the user, or the component of a
 * schedule) and the second the name shown for the run (the display name of the scope set or
 * element, the name of the schedule or of the dynamic scope set).
 */
public interface IDiscoveryAdmin {

	/**
	 * @return the discovery jobs that are scheduled or running, never null
	 */
	Job[] getDiscoveryJobs();

	/**
	 * Discovers one scope element.
	 *
	 * @param initiator who asks for the discovery
	 * @param name      the name shown for the run
	 * @param element   the element to discover
	 * @return the scheduled job
	 */
	Job startDiscoveryJob(String initiator, String name, ScopeElement element);

	/**
	 * Discovers all elements of one scope set.
	 *
	 * @param initiator who asks for the discovery
	 * @param name      the name shown for the run
	 * @param set       the scope set to discover
	 * @return the scheduled job
	 */
	Job startDiscoveryJob(String initiator, String name, ScopeSet set);

	/**
	 * Discovers all enabled scope sets.
	 *
	 * @param initiator who asks for the discovery
	 * @return the scheduled job
	 * @throws IllegalStateException when no enabled scope set has scopes
	 */
	Job startFullDiscoveryJob(String initiator);

	/**
	 * Discovers all enabled scope sets.
	 *
	 * @param initiator                who asks for the discovery
	 * @param triggerFullCollectionJob true to start a full data collection when the discovery
	 *                                 has finished
	 * @return the scheduled job
	 */
	Job startFullDiscoveryJob(String initiator, boolean triggerFullCollectionJob);

	/**
	 * Runs the discovery a schedule asks for.
	 *
	 * @param initiator    who asks for the discovery
	 * @param scheduleName the name of the schedule, shown for the run
	 * @param scopeSetPids the schedule's scope set PIDs, comma separated, or "Full Discovery"
	 * @return the scheduled job
	 * @throws IllegalStateException when none of the scope sets is enabled and has scopes
	 */
	Job startScheduledDiscoveryJob(String initiator, String scheduleName, String scopeSetPids);

	/**
	 * Discovers the given HMC dynamic scope sets.
	 *
	 * @param initiator who asks for the discovery
	 * @param name      the name shown for the run
	 * @param scopeSet  the scope sets to discover
	 * @return the scheduled job
	 */
	Job startHMCDiscoveryJob(String initiator, String name, List<ScopeSet> scopeSet);

	/**
	 * Discovers an HMC, then the HMC dynamic scope sets.
	 *
	 * @param initiator       who asks for the discovery
	 * @param name            the name shown for the runs
	 * @param hmcScopeElement the address of the HMC
	 * @param scopeSet        the scope sets to discover
	 * @return the scheduled job
	 */
	Job startHMCDiscoveryJob(String initiator, String name, ScopeElement hmcScopeElement, List<ScopeSet> scopeSet);

	/**
	 * Discovers the given VMware dynamic scope sets.
	 *
	 * @param initiator    who asks for the discovery
	 * @param name         the name shown for the runs
	 * @param scopeSetList the scope sets to discover
	 * @return the scheduled job
	 */
	Job startVMwareDiscoveryJob(String initiator, String name, List<ScopeSet> scopeSetList);

	/**
	 * Discovers a VMware server, then the virtual machine scope sets.
	 *
	 * @param initiator                  who asks for the discovery
	 * @param name                       the name shown for the runs
	 * @param vmwareScopeElement         the address of the VMware server
	 * @param virtualMachineScopeSetList the scope sets to discover
	 * @return the scheduled job
	 */
	Job startVMwareDiscoveryJob(String initiator, String name, ScopeElement vmwareScopeElement,
			List<ScopeSet> virtualMachineScopeSetList);
}
