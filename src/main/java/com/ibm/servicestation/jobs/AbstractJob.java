package com.ibm.servicestation.jobs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

/**
 * Base of the appliance's jobs: a job that reports status messages while it runs and can have a retry pending.
 * A running job that is asked to stop carries {@link IJobConstants#JOB_CANCELED_QN} "true" until it ends.
 */
public abstract class AbstractJob extends Job {

	private final List<String> statusMessages = new ArrayList<>();

	private Calendar retrySchedule;

	/**
	 * @param name name of the job
	 */
	protected AbstractJob(String name) {
		super(name);
		// The canceled mark is removed when the job ends, so a job canceled in one run does not
		// start its next run already marked as canceled.
		addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				setProperty(IJobConstants.JOB_CANCELED_QN, null);
			}
		});
	}

	@Override
	protected void canceling() {
		// The job manager calls this when a cancel is requested. The mark stays until the done
		// listener above removes it.
		setProperty(IJobConstants.JOB_CANCELED_QN, Boolean.TRUE.toString());
	}

	/**
	 * @return a copy of the status messages of the current run
	 */
	public List<String> getStatusMessages() {
		// Callers get a copy, so they can iterate over it while the running job keeps adding
		// messages.
		synchronized (statusMessages) {
			return new ArrayList<>(statusMessages);
		}
	}

	/**
	 * @param message status message to add
	 */
	protected void addStatusMessage(String message) {
		synchronized (statusMessages) {
			statusMessages.add(message);
		}
	}

	/**
	 * Removes all status messages.
	 */
	protected void clearStatusMessages() {
		synchronized (statusMessages) {
			statusMessages.clear();
		}
	}

	/**
	 * @return whether a retry of the job is scheduled
	 */
	public synchronized boolean getRetryPending() {
		return retrySchedule != null;
	}

	/**
	 * @return when the pending retry runs, or null if none is pending
	 */
	public synchronized Calendar getRetrySchedule() {
		// Calendar is mutable. Handing out a clone keeps callers from moving the pending retry.
		return (retrySchedule != null) ? (Calendar) retrySchedule.clone() : null;
	}

	/**
	 * @param retrySchedule when the retry runs, or null when no retry is pending
	 */
	protected synchronized void setRetrySchedule(Calendar retrySchedule) {
		// The argument is cloned, so later changes to the caller's Calendar do not move the retry.
		this.retrySchedule = (retrySchedule != null) ? (Calendar) retrySchedule.clone() : null;
	}
}
