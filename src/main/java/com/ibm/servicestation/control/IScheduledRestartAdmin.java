package com.ibm.servicestation.control;

import org.eclipse.core.runtime.jobs.Job;

/**
 * OSGi service running the scheduled restart of the appliance.
 */
public interface IScheduledRestartAdmin {

	/**
	 * @return the restart jobs that are currently scheduled or running; may be empty
	 */
	Job[] getRestartJobs();

	/**
	 * Starts a restart job now.
	 *
	 * @param initiator who starts it
	 * @return the started job
	 */
	Job startRestart(String initiator);
}
