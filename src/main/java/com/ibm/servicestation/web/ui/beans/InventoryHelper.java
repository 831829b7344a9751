/*
 * Acts as an OSGi service tracker for the inventory admin service and also implements that
 * service's interface. UI code can therefore call it directly, and each call is forwarded to
 * whichever tracked service is current. The tracker must be opened before use, because while no
 * service is tracked each forwarded call throws a NullPointerException.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.inventory.IInventoryAdmin;
import com.ibm.servicestation.web.ui.Activator;

import org.eclipse.core.runtime.jobs.Job;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Wraps the inventory service for WEB UI.
 */
public class InventoryHelper extends ServiceTracker<IInventoryAdmin, IInventoryAdmin> implements IInventoryAdmin {
    
    static final String COPYRIGHT = 
        "Acme Example Confidential\n" +
        "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
        "(C) Copyright Acme Example 2011, 2022";

    public InventoryHelper() {
        // Tracks the service by its class name with no customizer, using the bundle context held
        // by the Activator.
        super(Activator.context, IInventoryAdmin.class.getName(), null);
    }

    
    
    // -------------------------------
    // Inventory-specific helper methods (specific to UI implementation)
    // -------------------------------
    
    public boolean isAnyJobsRunning() {
    	Job[] jobs = getInventoryJobs();
    	// A null array and an empty array both count as no running jobs.
    	return jobs != null && jobs.length > 0;
    }

    
    // -------------------------------
    // Private Methods
    // -------------------------------
    
    private IInventoryAdmin getReal() {
        IInventoryAdmin api = this.getService();
        // Failing fast here gives every forwarded call the same clear error instead of a bare
        // dereference of null.
        if ( api == null ) { throw new NullPointerException("Inventory Admin not found"); }
        return api;
    }


    // -------------------------------
    // Service methods
    // -------------------------------
    

	@Override
	public Job[] getInventoryJobs() {
		return getReal().getInventoryJobs();
	}

	@Override
	public Job startInventoryCleanup(String initiator) {
		return getReal().startInventoryCleanup(initiator);
	}

    
    
}
