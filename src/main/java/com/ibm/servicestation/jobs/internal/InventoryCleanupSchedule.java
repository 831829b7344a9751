package com.ibm.servicestation.jobs.internal;

import com.ibm.servicestation.inventory.IInventoryAdmin;
import com.ibm.servicestation.jobs.RepeatedDateSchedule;

import org.eclipse.core.runtime.jobs.Job;

/**
 * The scheduled inventory cleanup (pid {@code com.ibm.servicestation.inventory}): each run starts the cleanup
 * through the {@link IInventoryAdmin} service.
 */
public class InventoryCleanupSchedule extends PersistentJob {

	@Override
	protected String getName() {
		return "Inventory cleanup"; //$NON-NLS-1$
	}

	@Override
	protected Job start(String initiator, RepeatedDateSchedule schedule) {
		// The schedule argument is not used. Every run starts the same cleanup under the given
		// initiator.
		return withService(IInventoryAdmin.class, admin -> admin.startInventoryCleanup(initiator));
	}
}
