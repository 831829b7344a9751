package com.ibm.servicestation.discovery;

import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;

import java.util.List;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Service that runs discovery. Every start method schedules an Eclipse job and returns it;
 * the run id names the discovery run the job records, and the plug-in PID selects the
 * discovery profile (null for the default one).
 */
public interface IDiscoveryAdmin {

	/**
	 * @return the discovery jobs that are scheduled or running, never null
	 */
	Job[] getDiscoveryJobs();

	/**
	 * Discovers one scope element.
	 *
	 * @param runPID    the id of the run
	 * @param pluginPid the PID of the discovery profile, or null
	 * @param element   the element to discover
	 * @return the scheduled job
	 */
	Job startDiscoveryJob(String runPID, String pluginPid, ScopeElement element);

	/**
	 * Discovers all elements of one scope set.
	 *
	 * @param runPID    the id of the run
	 * @param pluginPid the PID of the discovery profile, or null
	 * @param set       the scope set to discover
	 * @return the scheduled job
	 */
	Job startDiscoveryJob(String runPID, String pluginPid, ScopeSet set);

	/**
	 * Discovers all enabled scope sets.
	 *
	 * @param runPID the id of the run
	 * @return the scheduled job
	 */
	Job startFullDiscoveryJob(String runPID);

	/**
	 * Discovers all enabled scope sets.
	 *
	 * @param runPID                   the id of the run
	 * @param triggerFullCollectionJob true to start a full data collection when the discovery
	 *                                 has finished
	 * @return the scheduled job
	 */
	Job startFullDiscoveryJob(String runPID, boolean triggerFullCollectionJob);

	/**
	 * Runs the discovery a schedule asks for.
	 *
	 * @param scheduleName  the name of the schedule
	 * @param runPID        the id of the run
	 * @param messagePrefix the text that starts the messages the job logs
	 * @return the scheduled job
	 */
	Job startScheduledDiscoveryJob(String scheduleName, String runPID, String messagePrefix);

	/**
	 * Discovers the given HMC dynamic scope sets.
	 *
	 * @param runPID    the id of the run
	 * @param pluginPid the PID of the discovery profile, or null
	 * @param scopeSet  the scope sets to discover
	 * @return the scheduled job
	 */
	Job startHMCDiscoveryJob(String runPID, String pluginPid, List<ScopeSet> scopeSet);

	/**
	 * Discovers an HMC, then the HMC dynamic scope sets.
	 *
	 * @param runPID          the id of the run
	 * @param pluginPid       the PID of the discovery profile, or null
	 * @param hmcScopeElement the address of the HMC
	 * @param scopeSet        the scope sets to discover
	 * @return the scheduled job
	 */
	Job startHMCDiscoveryJob(String runPID, String pluginPid, ScopeElement hmcScopeElement, List<ScopeSet> scopeSet);

	/**
	 * Discovers the given VMware dynamic scope sets.
	 *
	 * @param runPID       the id of the run
	 * @param pluginPid    the PID of the discovery profile, or null
	 * @param scopeSetList the scope sets to discover
	 * @return the scheduled job
	 */
	Job startVMwareDiscoveryJob(String runPID, String pluginPid, List<ScopeSet> scopeSetList);

	/**
	 * Discovers a VMware server, then the virtual machine scope sets.
	 *
	 * @param runPID                     the id of the run
	 * @param pluginPid                  the PID of the discovery profile, or null
	 * @param vmwareScopeElement         the address of the VMware server
	 * @param virtualMachineScopeSetList the scope sets to discover
	 * @return the scheduled job
	 */
	Job startVMwareDiscoveryJob(String runPID, String pluginPid, ScopeElement vmwareScopeElement,
			List<ScopeSet> virtualMachineScopeSetList);
}
