package com.ibm.servicestation.jobs.internal;

import com.ibm.servicestation.discovery.IDiscoveryAdmin;
import com.ibm.servicestation.jobs.RepeatedDateSchedule;

import org.eclipse.core.runtime.jobs.Job;

/**
 * The scheduled full discovery of the older discovery page (pid {@code com.ibm.servicestation.FullDiscoveryJob}):
 * each run starts a full discovery through the {@link IDiscoveryAdmin} service.
 */
public class FullDiscoverySchedule extends PersistentJob {

	@Override
	protected String getName() {
		// This is the same name DiscoverySchedules uses.
		return "Discovery"; //$NON-NLS-1$
	}

	@Override
	protected Job start(String initiator, RepeatedDateSchedule schedule) {
		// The schedule argument is not used. Every run is a full discovery under the given
		// initiator.
		return withService(IDiscoveryAdmin.class, admin -> admin.startFullDiscoveryJob(initiator));
	}
}
