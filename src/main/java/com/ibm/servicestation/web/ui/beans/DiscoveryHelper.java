/*
 * Forwards every discovery-admin call to whichever IDiscoveryAdmin service the OSGi service
 * tracker currently holds, so UI code can use it as though it were the service itself. Each public
 * method goes through getReal(), which asks the tracker for the service on every call and fails
 * fast if none is present. Because ServiceTracker.getService() returns null until open() has been
 * called, callers must open this tracker before using any method, and should close it when done.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.discovery.IDiscoveryAdmin;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.web.ui.Activator;

import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Service tracker that forwards all calls to the discovery admin service.
 */
public class DiscoveryHelper
    extends ServiceTracker<IDiscoveryAdmin, IDiscoveryAdmin>
    implements IDiscoveryAdmin {

    static final String COPYRIGHT = "Acme Confidential\n"+
                                    "Technical Support Appliance Version 2 Release 11 Modification 0\n"+
                                    "(C) Copyright Acme Corp. 2011, 2022";

    public DiscoveryHelper() {
        // The tracker is bound to the bundle context held by Activator and tracks by interface
        // name, with no customizer.
        super(Activator.context, IDiscoveryAdmin.class.getName(), null);
    }

    /**
     * Return the current discovery jobs
     */
    public Job[] getDiscoveryJobs() {
        return getReal().getDiscoveryJobs();
    }

    /**
     * Invoke Discovery Job Run
     */
    public Job startDiscoveryJob(String runPID, String pluginPid, ScopeElement element) {
        return getReal().startDiscoveryJob(runPID, pluginPid, element);
    }

    /**
     * Invoke Discovery Job Run
     */
    public Job startDiscoveryJob(String runPID, String pluginPid, ScopeSet set) {
        return getReal().startDiscoveryJob(runPID, pluginPid, set);
    }
    
    /**
     * Invoke Discovery Job Run
     */
    public Job startFullDiscoveryJob(String runPID) {
        return getReal().startFullDiscoveryJob(runPID);
    }
    
    /**
     * Invoke Discovery Job Run from a Schedule
     */
    @Override
	public Job startScheduledDiscoveryJob(String scheduleName, String runPID, String messagePrefix) {
		return getReal().startScheduledDiscoveryJob(scheduleName, runPID, messagePrefix);
	}

    /**
     * Invoke Discovery Job Run
     */
    public Job startFullDiscoveryJob(String runPID, boolean triggerFullCollectionJob) {
    	return getReal().startFullDiscoveryJob(runPID, triggerFullCollectionJob);
    }
   

    /**
     * Return true if there are any jobs running
     * 
     * @return  true if there are any jobs running
     */
    public boolean isAnyJobsRunning(){
    	// This goes through getDiscoveryJobs(), so it throws rather than returning false when the
    	// discovery service is absent.
    	Job[] jobs = this.getDiscoveryJobs();
    	// A null array and an empty array both count as no jobs running.
    	return (jobs != null && jobs.length >0);
    }
    
    /**
     * Every delegating method depends on this lookup, so a missing service shows up as a
     * NullPointerException carrying the message below instead of a bare null dereference.
     */
    private IDiscoveryAdmin getReal() {
        IDiscoveryAdmin     api     = getService();

        if (api == null)
            throw new NullPointerException("Discovery Service not found");

        return api;
    }


	@Override
	public Job startHMCDiscoveryJob(String runPID, String pluginPid,
			List<ScopeSet> scopeSet) {
		return getReal().startHMCDiscoveryJob(runPID, pluginPid,scopeSet);
	}

	@Override
	public Job startHMCDiscoveryJob(String runPID, String pluginPid,
			ScopeElement hmcScopeElement, List<ScopeSet> scopeSet) {
		return getReal().startHMCDiscoveryJob(runPID, pluginPid,hmcScopeElement, scopeSet);
	}

	@Override
	public Job startVMwareDiscoveryJob(String runPID, String pluginPid,
			List<ScopeSet> scopeSetList) {
		
		return getReal().startVMwareDiscoveryJob(runPID, pluginPid,scopeSetList);
	}

	@Override
	public Job startVMwareDiscoveryJob(String runPID, String pluginPid,
			ScopeElement vmwareScopeElement,
			List<ScopeSet> virtualMachineScopeSetList) {
		
		return getReal().startVMwareDiscoveryJob(runPID, pluginPid,vmwareScopeElement, virtualMachineScopeSetList);
	}

}
