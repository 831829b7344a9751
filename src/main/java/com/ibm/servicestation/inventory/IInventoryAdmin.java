package com.ibm.servicestation.inventory;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Service that runs the inventory cleanup: the job that removes inventory objects that have
 * not been seen for longer than the configured age.
 */
public interface IInventoryAdmin {

	/**
	 * @return the inventory jobs that are scheduled or running, never null
	 */
	Job[] getInventoryJobs();

	/**
	 * Starts an inventory cleanup.
	 *
	 * @param initiator the user (or component) that asks for it
	 * @return the scheduled job
	 */
	Job startInventoryCleanup(String initiator);
}
