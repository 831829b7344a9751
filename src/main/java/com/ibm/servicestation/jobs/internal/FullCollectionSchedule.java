package com.ibm.servicestation.jobs.internal;

import com.ibm.servicestation.collection.ICollectionAdmin;
import com.ibm.servicestation.jobs.RepeatedDateSchedule;

import org.eclipse.core.runtime.jobs.Job;

/**
 * The scheduled data transmission (pid {@code com.ibm.servicestation.FullCollectionJob}): each run starts a full
 * data collection through the {@link ICollectionAdmin} service.
 */
public class FullCollectionSchedule extends PersistentJob {

	@Override
	protected String getName() {
		return "Data transmission"; //$NON-NLS-1$
	}

	@Override
	protected Job start(String initiator, RepeatedDateSchedule schedule) {
		// The schedule argument is not used. Scheduled runs and runs started now both start a full
		// collection under the given initiator.
		return withService(ICollectionAdmin.class, admin -> admin.startFullCollectionJob(initiator));
	}
}
