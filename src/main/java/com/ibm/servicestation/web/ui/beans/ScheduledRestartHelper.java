/*
 * Tracks the scheduled-restart admin service and implements the same interface by forwarding each
 * call to whichever service the tracker currently holds. As with any ServiceTracker, open must be
 * called before getService can return a service.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.control.IScheduledRestartAdmin;
import com.ibm.servicestation.web.ui.Activator;

import org.eclipse.core.runtime.jobs.Job;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Helper for local UI consumption of Scheduled Restart.
 * 
 */
public class ScheduledRestartHelper extends ServiceTracker<IScheduledRestartAdmin,IScheduledRestartAdmin> implements IScheduledRestartAdmin
{
    static final String COPYRIGHT = 
            "IBM Confidential\n" +
            "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
            "(C) Copyright IBM Corp. 2011, 2022"; 

    public ScheduledRestartHelper()
    {
        super(Activator.context,IScheduledRestartAdmin.class.getName(),null);
    }
    
    /**
     * Answers whether any restart jobs are currently running
     * @return <code>true</code> if yes, otherwise <code>false</code>
     */
    public boolean isAnyJobsRunning()
    {
    	Job[] jobs = getRestartJobs();
    	// Treats a null array and an empty array alike, as no running jobs.
    	return ((jobs != null) && (jobs.length > 0));
    }
    private IScheduledRestartAdmin getReal()
    {
        IScheduledRestartAdmin api = this.getService();
        // Fails at once with a named message when no service is tracked, including before open or
        // after close.
        if (api == null) throw new NullPointerException("Scheduled Restart Service not found");
        return api;
    }
	@Override
	public Job[] getRestartJobs()
	{
		// Both interface methods forward here, so each call finds the tracked service again and
		// never caches it.
		return getReal().getRestartJobs();
	}
	@Override
	public Job startRestart(String initiator)
	{
		return getReal().startRestart(initiator);
	}
}
