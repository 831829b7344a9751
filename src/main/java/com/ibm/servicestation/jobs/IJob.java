package com.ibm.servicestation.jobs;

import java.util.ArrayList;

/**
 * OSGi service of a persistent (scheduled) job, registered with the {@code service.pid} of its configuration.
 */
public interface IJob {

	/**
	 * @return the schedule, or null if the job is not scheduled
	 */
	Schedule getSchedule();

	/**
	 * @return all schedules of a job with several schedules (discovery); may be empty
	 */
	ArrayList<Schedule> getScheduleList();

	/**
	 * Runs the job now, outside its schedule.
	 *
	 * @param initiator name of the user (or "System") who starts it
	 */
	void runNow(String initiator);
}
