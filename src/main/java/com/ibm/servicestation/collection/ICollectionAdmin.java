package com.ibm.servicestation.collection;

import java.io.File;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Service that runs data collection: the jobs that gather the discovered inventory into a
 * collection file for transmission.
 */
public interface ICollectionAdmin {

	/**
	 * @return the collection jobs that are scheduled or running, never null
	 */
	Job[] getCollectionJobs();

	/**
	 * @return the file the last collection produced, or null when there is none
	 */
	File getLastCollectionFile();

	/**
	 * Starts a collection of the data changed since the last collection.
	 *
	 * @param initiator the user (or component) that asks for it
	 * @return the scheduled job
	 */
	Job startDataCollectionJob(String initiator);

	/**
	 * Starts a collection of all data.
	 *
	 * @param initiator the user (or component) that asks for it
	 * @return the scheduled job
	 */
	Job startFullCollectionJob(String initiator);
}
