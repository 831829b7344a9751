package com.ibm.servicestation.jobs;

import java.util.Calendar;

/**
 * When a job runs. A schedule is saved in the job configuration in its external string form
 * ({@link #toExternal()}).
 */
public abstract class Schedule {

	/**
	 * @param from the moment to start from
	 * @return the first time after {@code from} at which the job is due, in the time zone of {@code from}, or
	 *         null if there is none
	 */
	public abstract Calendar getNextPerformance(Calendar from);

	/**
	 * @return the external string form, from which the schedule can be rebuilt
	 */
	public abstract String toExternal();

	@Override
	public String toString() {
		// Logs and string concatenation show the same text that is stored in the configuration.
		return toExternal();
	}
}
