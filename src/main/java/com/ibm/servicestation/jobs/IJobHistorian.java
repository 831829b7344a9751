package com.ibm.servicestation.jobs;

import java.util.List;

/**
 * OSGi service keeping the history of job runs.
 */
public interface IJobHistorian {

	/**
	 * @param pid pid of the job
	 * @return the recorded runs of the job, or null if there are none
	 */
	List<IJobHistoryEntry> getJobHistory(String pid);

	/**
	 * @param pid pid of the job
	 * @return the latest recorded run of the job, or null
	 */
	IJobHistoryEntry getLastJobHistory(String pid);
}
