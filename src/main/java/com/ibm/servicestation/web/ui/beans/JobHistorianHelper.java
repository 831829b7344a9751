/*
 * Tracks the job historian OSGi service and also implements its interface, forwarding job history
 * queries by pid to the tracked service. The tracker must be opened before use. When no historian
 * is tracked, each call throws an IllegalStateException with a localized message rather than
 * returning empty results.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.jobs.IJobHistorian;
import com.ibm.servicestation.jobs.IJobHistoryEntry;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.Messages;

import java.util.List;

import org.osgi.util.tracker.ServiceTracker;

/**
 * Wraps the job historian for WEB UI.
 */
public class JobHistorianHelper extends ServiceTracker<IJobHistorian, IJobHistorian> implements IJobHistorian {

    static final String COPYRIGHT = 
        "Acme Example Confidential\n" +
        "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
        "(C) Copyright Acme Example 2011, 2022";

    public JobHistorianHelper() {
        // Tracks the service by class name with no customizer, using the Activator's bundle
        // context.
        super(Activator.context, IJobHistorian.class.getName(), null);
    }
    
    

    // -----------------------------
    // Private methods
    // -----------------------------
    
    private IJobHistorian getHistorian() {
        IJobHistorian jh = this.getService();
        // Throwing here keeps callers from getting a null list or entry that would mean "no
        // service" and be confused with "no history".
        if ( jh == null ) { throw new IllegalStateException(Messages.no_job_historian_found); }
        return jh;
    }
    
    // -----------------------------
    // Interface IJobHistorian
    // -----------------------------
    
    @Override
	public List<IJobHistoryEntry> getJobHistory(String pid) {
        return getHistorian().getJobHistory(pid);
    }

	@Override
	public IJobHistoryEntry getLastJobHistory(String pid) {
		return getHistorian().getLastJobHistory(pid);
	}

}
