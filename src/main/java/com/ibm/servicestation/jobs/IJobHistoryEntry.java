package com.ibm.servicestation.jobs;

import java.util.Calendar;

import org.eclipse.core.runtime.IStatus;

/**
 * Record of one run of a job, kept by the {@link IJobHistorian}.
 */
public interface IJobHistoryEntry {

	/**
	 * @return pid of the job
	 */
	String getJobPid();

	/**
	 * @return name (or message label) of the job
	 */
	String getJobName();

	/**
	 * @return who started the run
	 */
	String getInitiator();

	/**
	 * @return the state of the run: 0 scheduled, 1 running, 2 complete (the states the UI's JobHistoryBean shows)
	 */
	int getState();

	/**
	 * @return the result, or null while the run has not completed
	 */
	IStatus getResult();

	/**
	 * @return when the run was scheduled, or null
	 */
	Calendar getScheduledTime();

	/**
	 * @return when the run started, or null
	 */
	Calendar getPerformanceTime();

	/**
	 * @return when the run completed, or null
	 */
	Calendar getCompletionTime();
}
